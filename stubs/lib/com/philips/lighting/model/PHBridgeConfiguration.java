// Stand-in for the Philips Hue Java SDK: the bridge's configuration as read from GET /api/<u>/config.
package com.philips.lighting.model;

public class PHBridgeConfiguration {
    private String macAddress;
    private String username;
    private String apiVersion;
    private PHSoftwareUpdateStatus softwareStatus = new PHSoftwareUpdateStatus();
    private boolean checkForUpdate;

    public String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    void setAPIVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public PHSoftwareUpdateStatus getSoftwareStatus() {
        return softwareStatus;
    }

    public void setSoftwareStatus(PHSoftwareUpdateStatus softwareStatus) {
        this.softwareStatus = softwareStatus;
    }

    public void setCheckForUpdate(boolean checkForUpdate) {
        this.checkForUpdate = checkForUpdate;
    }

    boolean isCheckForUpdate() {
        return checkForUpdate;
    }
}
