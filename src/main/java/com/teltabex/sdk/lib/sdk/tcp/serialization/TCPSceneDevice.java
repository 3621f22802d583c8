/*
 * One device listed in a scene, with its id, type and command list; id and type default to null,
 * and cmd stays null when absent.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

import java.util.ArrayList;

public class TCPSceneDevice {
    String id = null;
    String type = null;
    ArrayList<TCPDeviceCmd> cmd;

    public String getDeviceId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ArrayList<TCPDeviceCmd> getCmd() {
        return cmd;
    }
}
