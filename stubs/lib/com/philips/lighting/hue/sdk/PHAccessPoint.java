// Stand-in for the Philips Hue Java SDK (no registry serves it): a bridge's address, MAC and username (API token).
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {
    private String ipAddress;
    private String macAddress;
    private String username;

    public PHAccessPoint() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
