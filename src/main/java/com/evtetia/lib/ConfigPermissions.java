package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One permission of a profile or of a project's super permissions: a key, its display name, its
 * plan and whether it is granted. Filled by Gson from the JSON "permissions" arrays.
 */
public class ConfigPermissions implements Parcelable {

    String key;
    String name;
    String plan;
    boolean value;

    public static final Creator<ConfigPermissions> CREATOR = new Creator<ConfigPermissions>() {
        @Override
        public ConfigPermissions createFromParcel(Parcel in) {
            return new ConfigPermissions(in);
        }

        @Override
        public ConfigPermissions[] newArray(int size) {
            return new ConfigPermissions[size];
        }
    };

    public ConfigPermissions() {

    }

    protected ConfigPermissions(Parcel in) {
        key = in.readString();
        name = in.readString();
        plan = in.readString();
        value = in.readByte() != 0;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setPlan(String plan) {
        this.plan = plan;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    /**
     * The permission checks probe a set with an entry that names only the key. It matches an
     * entry with the same key when either of the two is granted; name and plan are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigPermissions)) {
            return false;
        }
        ConfigPermissions that = (ConfigPermissions) o;
        return key != null && key.equals(that.key) && (value || that.value);
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(plan);
        dest.writeByte((byte) (value ? 1 : 0));
    }
}
