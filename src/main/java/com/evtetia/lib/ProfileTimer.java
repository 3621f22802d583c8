/*
 * Carries a timer request across processes as a Parcelable: the target, the minutes and the room,
 * all as strings. Shown code creates instances only through the Parcel constructor, which CREATOR
 * calls. writeToParcel writes the three fields in the order that constructor reads them.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is to be used as a frontend way to set up timer.
 * Note: The change to setting takes a String, not an integer.
 */
public class ProfileTimer implements Parcelable{
    String change_to;
    String minutes;
    String room;

    protected ProfileTimer(Parcel in) {
        change_to = in.readString();
        minutes = in.readString();
        room = in.readString();
    }

    public static final Creator<ProfileTimer> CREATOR = new Creator<ProfileTimer>() {
        @Override
        public ProfileTimer createFromParcel(Parcel in) {
            return new ProfileTimer(in);
        }

        @Override
        public ProfileTimer[] newArray(int size) {
            return new ProfileTimer[size];
        }
    };

    /**
     * Never returns null, because a null field comes back as an empty string; the minutes and room
     * getters below do the same for their fields.
     */
    public String getMoodToChangeTo() {
        if(change_to != null && change_to != ""){
            return change_to;
        }else{
            return "";
        }
    }

    public String getTimerMinues() {
        if(minutes != null && minutes != ""){
            return minutes;
        }else{
            return "";
        }
    }

    public String getRoomIdentifier() {
        if(room != null && room != ""){
            return room;
        }else{
            return "";
        }
    }

    public void setRoomIdentifier(String room) {
        this.room = room;
    }

    public void setMoodToChangeTo(String change_to) {
        this.change_to = change_to;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(change_to);
        dest.writeString(minutes);
        dest.writeString(room);
    }
}
