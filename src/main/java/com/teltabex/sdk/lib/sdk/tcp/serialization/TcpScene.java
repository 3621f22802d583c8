/*
 * Holds one scene from the payload: its sid, name, type, description, start and stop times, every
 * text, active flag and devices. Text fields default to empty strings, so getters return empty
 * text rather than null when keys are missing. active is stored as an int and exposed as a
 * boolean.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

import java.util.ArrayList;

public class TcpScene {
    long sid;
    String name = "";
    String type = "";
    String desc = "";
    String starttime = "";
    String stoptime = "";
    String every = "";

    int active;
    ArrayList<TCPSceneDevice> device;

    /**
     * Only the value 1 counts as active; 0, 2 or -1 all give false.
     */
    public boolean isActive() {
        return active == 1 ? true : false;
    }

    public long getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the flag back as 1 or 0, so isActive reads it the same way.
     */
    public void setActive(boolean active) {
        if (active) {
            this.active = 1;
        } else {
            this.active = 0;
        }
    }

    /**
     * Takes an int, which is widened into the long field.
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    public ArrayList<TCPSceneDevice> getDevices() {
        return device;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getStoptime() {
        return stoptime;
    }

    public String getEvery() {
        return every;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setStoptime(String stoptime) {
        this.stoptime = stoptime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
