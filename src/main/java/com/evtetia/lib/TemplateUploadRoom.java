/*
 * Carries one room's name, identifier and light list for a profile template. A room is built
 * either from a ProfileRoom or from a Parcel, which CREATOR reads in the order writeToParcel
 * writes.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Room data used in a profile template: name, identifier and lights.
 * Only the name and identifier are written to a parcel.
 */
public class TemplateUploadRoom implements Parcelable {
    String name = "";
    public String identifier = "";

    public TemplateUploadRoom() {

    }

    protected TemplateUploadRoom(Parcel in) {
        name = in.readString();
        identifier = in.readString();
    }

    public static final Creator<TemplateUploadRoom> CREATOR = new Creator<TemplateUploadRoom>() {
        @Override
        public TemplateUploadRoom createFromParcel(Parcel in) {
            return new TemplateUploadRoom(in);
        }

        @Override
        public TemplateUploadRoom[] newArray(int size) {
            return new TemplateUploadRoom[size];
        }
    };

    /**
     * Set only by the ProfileRoom constructor, which shares that room's list; rooms rebuilt from a
     * Parcel start with an empty list.
     */
    public ArrayList<String> lights = new ArrayList<>();

    public TemplateUploadRoom(ProfileRoom room) {
        this.name = room.getRoomName();
        this.identifier = room.identifier;
        this.lights = room.lights;
    }

    public String getRoomName() {
        return name;
    }

    public String getRoomIdentifier() {
        return identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(identifier);
    }

    /**
     * Returns only the name, so converting a room to a string shows its name.
     */
    @Override
    public String toString() {
        return name;
    }

}
