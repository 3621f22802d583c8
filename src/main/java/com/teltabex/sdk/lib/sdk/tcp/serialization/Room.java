/*
 * One room of the payload with its rid and devices; fake stays false when the input omits it, and
 * device stays null.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

import java.util.List;

public class Room {
    private int rid;
    List<Device> device;
    boolean fake = false;

    public int getRid() {
        return rid;
    }

    public List<Device> getDevice() {
        return device;
    }

    public boolean isFake() {
        return fake;
    }
}
