/*
 * Plain holder for one device entry of a room, filled by Gson; keys missing from the input keep
 * the zero or empty-string defaults set here.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

public class Device {
    int offline = 0;
    int state = 0;
    int level = 0;
    String did = "";
    String prodtype = "";


    public int getOffline() {
        return offline;
    }

    public int getState() {
        return state;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The getter name differs from the field, so the JSON key read is still did.
     */
    public String getDeviceId() {
        return did;
    }

    public String getProdtype() {
        return prodtype;
    }


}
