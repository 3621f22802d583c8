/*
 * Holds the active profile's rooms in a lazily created singleton, supports finding and renaming
 * rooms by identifier with case ignored, and falls back to the first room when a lookup misses.
 */
package com.teltabex.sdk.lib.managers;

import com.evtetia.lib.ProfileRoom;

import java.util.ArrayList;

public class LmfRoomManager {

    public static LmfRoomManager instance;

    /**
     * setRooms replaces this with the caller's list itself, so addRoom afterwards changes that
     * same list.
     */
    ArrayList<ProfileRoom> rooms = new ArrayList<ProfileRoom>();

    private LmfRoomManager() {

    }

    public static LmfRoomManager getInstance() {
        if (instance == null) instance = new LmfRoomManager();
        return instance;
    }


    public void setRooms(ArrayList<ProfileRoom> values) {
        this.rooms = values;
    }

    public void addRoom(ProfileRoom room) {

        this.rooms.add(room);

    }


    public ArrayList<ProfileRoom> getRooms() {
        return rooms;
    }

    /**
     * When nothing matches, this returns the first room, or null if there are none, so a non-null
     * result doesn't prove the identifier matched.
     */
    public ProfileRoom getRoomByIdentifier(String identifier) {
        for (ProfileRoom profileRoom : rooms) {
            if (profileRoom.getRoomIdentifier().equalsIgnoreCase(identifier)) {
                return profileRoom;
            }
        }

        return getSingleProfileRoom();
    }

    public ProfileRoom getSingleProfileRoom() {

        if (rooms.size() > 0) {
            return rooms.get(0);
        } else {
            return null;
        }

    }

    /**
     * Copies only the name, onto every room whose identifier matches with case ignored; an unknown
     * identifier changes nothing.
     */
    public void updateRoom(ProfileRoom roomObj) {
        for (ProfileRoom profileRoom : rooms) {
            if (profileRoom.getRoomIdentifier().equalsIgnoreCase(roomObj.getRoomIdentifier())) {
                profileRoom.setRoomName(roomObj.getRoomName());
            }
        }
    }


}
