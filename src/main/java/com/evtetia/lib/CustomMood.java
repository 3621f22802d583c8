/*
 * Carries a mood's base name, a user-chosen custom name and an enabled flag through an Android
 * Parcel. The two strings are written first and the flag last, as a single byte.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomMood implements Parcelable {

    /**
     * Both names default to empty strings, and enabled defaults to false, until they are set or
     * read from a Parcel.
     */
    String baseName = "";
    String customName = "";
    boolean enabled;

    public static final Creator<CustomMood> CREATOR = new Creator<CustomMood>() {
        @Override
        public CustomMood createFromParcel(Parcel in) {
            return new CustomMood(in);
        }

        @Override
        public CustomMood[] newArray(int size) {
            return new CustomMood[size];
        }
    };

    public CustomMood() {

    }

    protected CustomMood(Parcel in) {
        readFromParcel(in);
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    /**
     * The read order matches writeToParcel. Any non-zero byte reads back as enabled.
     */
    public void readFromParcel(Parcel in) {
        this.baseName = in.readString();
        this.customName = in.readString();
        this.enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.baseName);
        dest.writeString(this.customName);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }
}
