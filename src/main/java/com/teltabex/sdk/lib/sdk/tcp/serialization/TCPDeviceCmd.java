/*
 * One command of a scene device: a type string and an int value, defaulting to null and 0.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

public class TCPDeviceCmd {
    int value = 0;
    String type = null;

    public int getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
