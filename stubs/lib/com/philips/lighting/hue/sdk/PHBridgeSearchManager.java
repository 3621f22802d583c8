// Stand-in for the Philips Hue Java SDK: bridge search. It looks at the addresses that the system property
// "hue.bridges" lists (comma or space separated, e.g. -Dhue.bridges=127.0.0.2), takes each bridge's MAC from its
// GET /api/config (no username needed), and always ends by giving every registered PHSDKListener
// onAccessPointsFound with the bridges that answered (an empty list when none did).
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeSearchManager {
    /** The system property naming the bridges' addresses. */
    public static final String BRIDGES_PROPERTY = "hue.bridges";

    private final PHHueSDK sdk;

    PHBridgeSearchManager(PHHueSDK sdk) {
        this.sdk = sdk;
    }

    /** The flags (UPnP, portal, IP scan) choose search methods of the real SDK; here every search reads the setting. */
    public void search(boolean upnp, boolean portal, boolean ipScan) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final List<PHAccessPoint> found = new ArrayList<>();
                for (String address : System.getProperty(BRIDGES_PROPERTY, "").trim().split("[,\\s]+")) {
                    if (address.isEmpty()) continue;
                    try {
                        JsonObject config = JsonParser.parseString(PHHttp.send("GET", address, "/api/config", null)).getAsJsonObject();
                        PHAccessPoint ap = new PHAccessPoint();
                        ap.setIpAddress(address);
                        ap.setMacAddress(config.get("mac").getAsString());
                        found.add(ap);
                    } catch (Exception e) {
                        System.err.println("Hue search: no bridge at " + address + ": " + e);
                    }
                }
                sdk.getNotificationManager().notifyAll(new PHNotificationManager.Event() {
                    public void send(PHSDKListener l) {
                        l.onAccessPointsFound(new ArrayList<>(found));
                    }
                });
            }
        }, "PHBridgeSearch");
        t.setDaemon(true);
        t.start();
    }
}
