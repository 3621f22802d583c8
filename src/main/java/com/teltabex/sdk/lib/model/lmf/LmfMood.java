/*
 * Groups lights under an id and a name, together with a mood name, room id and bridge MAC address,
 * all held as plain values set through accessors.
 */
package com.teltabex.sdk.lib.model.lmf;

import java.util.ArrayList;

/**
 * The LmfMood object represents a group of lights that can be set to a predefined state
 */
public class LmfMood {

    private String id;
    private String name;
    /**
     * Starts empty rather than null. addLight appends without checking for duplicates, and
     * getLights returns this same list, so changes made through it affect the mood.
     */
    private ArrayList<LmfLight> lights = new ArrayList<>();
    private String mood_name;
    private String room_id;
    private String bridge_mac;
    private int mood_version;

    public void setBridge_mac(String bridge_mac) {this.bridge_mac = bridge_mac; }

    public String getBridge_mac() {return bridge_mac;}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addLight(LmfLight light) {
        this.lights.add(light);
    }

    public ArrayList<LmfLight> getLights() {
        return lights;
    }

    public void setMoodName(String name) {
        this.mood_name = name;
    }

    public String getMoodName() {return mood_name;}

    public void setRoomId(String name) { this.room_id = name; }

    public String getRoomId() { return room_id; }

}
