/*
 * Holds a map from a generated mood name to a custom name and carries it through an Android
 * Parcel. The Parcel holds a pair count followed by alternating key and value strings. The copy
 * constructor shares the source's map and hands it to the LmfCustomSettingsManager singleton
 * through register.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;

import java.util.HashMap;
import java.util.Map;

public class CustomMoodsNames implements Parcelable {

    public HashMap<String, String> customMoodsNamesHashMap = new HashMap<String, String>();

    public HashMap<String, String> getCustomMoodsNamesHashMap() {
        return customMoodsNamesHashMap;
    }

    public void setCustomMoodsNamesHashMap(HashMap<String, String> customMoodsNamesHashMap) {
        this.customMoodsNamesHashMap = customMoodsNamesHashMap;
    }

    public static final Creator<CustomMoodsNames> CREATOR = new Creator<CustomMoodsNames>() {
        @Override
        public CustomMoodsNames createFromParcel(Parcel in) {
            return new CustomMoodsNames(in);
        }

        @Override
        public CustomMoodsNames[] newArray(int size) {
            return new CustomMoodsNames[size];
        }
    };

    protected CustomMoodsNames(Parcel in) {
        customMoodsNamesHashMap = new HashMap<String, String>();
        readFromParcel(in);

    }

    /**
     * Stores the caller's map by reference.
     */
    public CustomMoodsNames(HashMap<String, String> hashMap) {
        this.customMoodsNamesHashMap = hashMap;
    }

    /**
     * The new object shares the source's map, and register is called on the source. Because both
     * hold the same map, the manager receives that shared map.
     */
    public CustomMoodsNames(CustomMoodsNames tempMoodsNames) {
        customMoodsNamesHashMap = tempMoodsNames.customMoodsNamesHashMap;
        tempMoodsNames.register();
    }

    /**
     * Passes the held map to the manager singleton. Whether the manager keeps or copies it depends
     * on that manager.
     */
    public void register() {
        LmfCustomSettingsManager.getInstance().addCustomMoodsNamesConfig(customMoodsNamesHashMap);
    }

    /**
     * The count goes first so readFromParcel knows how many key and value pairs follow.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(customMoodsNamesHashMap.size());
        for (Map.Entry<String, String> e : customMoodsNamesHashMap.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Pairs are added into the existing map. A repeated key keeps the last value read.
     */
    public void readFromParcel(Parcel in) {
        int listSize = in.readInt();

        for (int i = 0; i < listSize; i++) {
            String generatedName = in.readString();
            String customName = in.readString();
            customMoodsNamesHashMap.put(generatedName, customName);
        }
    }
}
