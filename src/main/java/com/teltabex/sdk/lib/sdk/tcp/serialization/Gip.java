/*
 * Holds the gip object of the payload: a token, version and rc number, plus the room and scene
 * lists. Both lists stay null when the input lacks those keys, because no defaults are set.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

import java.util.ArrayList;
import java.util.List;

public class Gip {
    String token;
    int version;
    int rc;
    List<Room> room;
    ArrayList<TcpScene> scene;



    public String getToken() {
        return token;
    }

    public int getVersion() {
        return version;
    }

    public int getRc() {
        return rc;
    }

    public List<Room> getRoom() {
        return room;
    }

    /**
     * The getter is plural, but the JSON key filled is scene.
     */
    public ArrayList<TcpScene> getScenes() {
        return scene;
    }
}
