/*
 * Builds an upload template from a Profile, and the SerializedName annotations give the JSON names
 * that Gson uses for its fields. The Profile constructor copies the profile's identity, bridges,
 * rooms, moods and colour settings, then drops one special room. readFromParcel and writeToParcel,
 * in the same order, cover only name, id, username, bridges and rooms. Moods, colour settings and
 * the manual-mapping flag are therefore lost in a parcel round trip.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;

import java.util.ArrayList;

/**
 * This class contains all of the elements required to create a new profile.
 */
@SuppressWarnings("WeakerAccess")
public class TemplateProfile implements Parcelable {

    @SerializedName(value = "profile_name")
    String name = "";

    @SerializedName(value = "profile_id")
    String id = "";

    @SerializedName(value = "profile_username")
    String username = "";

    @SerializedName(value = "rooms")
    ArrayList<TemplateUploadRoom> rooms = new ArrayList<>();

    @SerializedName(value = "moodsList")
    public ArrayList<CustomMood> custom_moods = new ArrayList<>();

    private boolean xicatoManualMapping = false;

    @SerializedName(value = "bridgemanager")
    ProfileBridgeList profileBridges;

    @SerializedName(value = "custom_colorsettings")
    public CustomColorSettings customConfig;

    /**
     * Called only by CREATOR; it fills the fields through readFromParcel.
     */
    private TemplateProfile(Parcel in) {
        readFromParcel(in);
    }

    public TemplateProfile(Profile profile){

        id = profile.getId();
        name = profile.getName();
        profileBridges = profile.getProfileBridgesForTemplate();
        rooms = profile.getRoomsAsTemplateUploadRooms();

        // The special room's identifier is "99999_" plus at most the first 20 characters of the
        // profile id; for id "abc" it is "99999_abc".
        String checkId = id;
        if (checkId.length() >= 20) {
            checkId = checkId.substring(0, 20);
        }

        String id_prefix = "99999_";
        id_prefix = id_prefix + checkId;

        // The check runs only when there are two or more rooms, so a lone room is kept even if it
        // matches. Only the first match is removed, by its index, after the loop ends.
        if (rooms.size() > 1) {
            boolean foundAllRoom = false;
            int foundAllRoomIndex = -1;
            int counter  = 0;
            for (TemplateUploadRoom temp: rooms) {
                TemplateUploadRoom room = temp;
                String roomName = room.getRoomIdentifier();
                if (roomName.equalsIgnoreCase(id_prefix)) {
                    foundAllRoom = true;
                    foundAllRoomIndex = counter;
                    break;
                }
                counter++;
            }

            //If all room is found remove it
            if (foundAllRoom) {
                rooms.remove(foundAllRoomIndex);
            }
        }
        username = profile.username;

        // Pushes the manager's current custom colour settings into the source profile before the
        // configs are read back on the next line, so these two lines must stay in this order.
        profile.setCustomColorSettings(LmfCustomSettingsManager.getInstance().getCustomColorSettings());
        this.customConfig = profile.getBothDefaultAndCustomConfigs();

        // The mood list is shared with the profile, not duplicated.
        this.custom_moods = profile.custom_moods;
        this.xicatoManualMapping = profile.isXicatoManualMapping();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public static final Creator<TemplateProfile> CREATOR = new Creator<TemplateProfile>() {
        @Override
        public TemplateProfile createFromParcel(Parcel in) {
            return new TemplateProfile(in);
        }

        @Override
        public TemplateProfile[] newArray(int size) {
            return new TemplateProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
        this.username = in.readString();
        this.profileBridges = in.readParcelable(ProfileBridgeList.class.getClassLoader());
        this.rooms = in.createTypedArrayList(TemplateUploadRoom.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeString(this.username);
        dest.writeParcelable(this.profileBridges, flags);
        dest.writeTypedList(this.rooms);
    }

    public void setID(String s) {
        this.id = s;
    }

}
