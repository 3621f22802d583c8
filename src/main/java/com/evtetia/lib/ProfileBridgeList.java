/*
 * Wraps the list of paired bridges so it can be passed as one Parcelable. Each bridge is written
 * and rebuilt through ProfileBridge's own writeToParcel and CREATOR.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ProfileBridgeList implements Parcelable
{

    /**
     * Starts empty; the parcel constructor replaces it with a freshly built list.
     */
    List<ProfileBridge> pairedBridges = new ArrayList<>();

    public ProfileBridgeList() {}

    protected ProfileBridgeList(Parcel in) {
        pairedBridges = in.createTypedArrayList(ProfileBridge.CREATOR);
    }

    public static final Creator<ProfileBridgeList> CREATOR = new Creator<ProfileBridgeList>() {
        @Override
        public ProfileBridgeList createFromParcel(Parcel in) {
            return new ProfileBridgeList(in);
        }

        @Override
        public ProfileBridgeList[] newArray(int size) {
            return new ProfileBridgeList[size];
        }
    };

    public List<ProfileBridge> getPairedBridges() {
        return pairedBridges;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show here.
     */
    public void setPairedBridges(List<ProfileBridge> pairedBridges) {
        this.pairedBridges = pairedBridges;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(pairedBridges);
    }

}
