/*
 * Keeps a map from a mood name to that mood's list of DefaultConfigState entries and flattens it
 * into a Parcel. The layout is the same as CustomColorSettings: an entry count, then each name,
 * its state count and each state as a Parcelable. getMapAsCustomConfig turns the whole map into a
 * new map of CustomConfigState lists, which can then go to CustomColorSettings. Constructors and
 * the setter keep the caller's map by reference, without copying.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultColorSettings implements Parcelable {
    /**
     * Keyed by mood name. Each value is the ordered list of per-entity default states.
     */
    public HashMap<String, ArrayList<DefaultConfigState>> defaultConfigStateHashMap = new HashMap<>();

    public static final Creator<DefaultColorSettings> CREATOR = new Creator<DefaultColorSettings>() {
        @Override
        public DefaultColorSettings createFromParcel(Parcel in) {
            return new DefaultColorSettings(in);
        }

        @Override
        public DefaultColorSettings[] newArray(int size) {
            return new DefaultColorSettings[size];
        }
    };

    public DefaultColorSettings() {
        if (defaultConfigStateHashMap == null) {
            defaultConfigStateHashMap = new HashMap<String, ArrayList<DefaultConfigState>>();
        }
    }

    protected DefaultColorSettings(Parcel in) {
        defaultConfigStateHashMap = new HashMap<String, ArrayList<DefaultConfigState>>();
        readFromParcel(in);
    }


    /**
     * A null source falls back to an empty map. Otherwise the map instance is shared with the
     * source.
     */
    public DefaultColorSettings(DefaultColorSettings tempDefaultColorSettings) {
        if (tempDefaultColorSettings != null) {
            defaultConfigStateHashMap = tempDefaultColorSettings.defaultConfigStateHashMap;
        } else {
            defaultConfigStateHashMap = new HashMap<String, ArrayList<DefaultConfigState>>();
        }
    }

    /**
     * The map is stored as given, including null.
     */
    public DefaultColorSettings(HashMap<String, ArrayList<DefaultConfigState>> hashMap) {

        defaultConfigStateHashMap = hashMap;
    }


    /**
     * Returns the current HashMap.
     *
     * @return The HashMap
     */
    public HashMap<String, ArrayList<DefaultConfigState>> getConfigHashMap() {
        if (defaultConfigStateHashMap != null) {
            return defaultConfigStateHashMap;
        } else {
            return defaultConfigStateHashMap;
        }

    }

    // Sets the value of the default custom setting.
    public void setCustomConfigStateHashMap(HashMap<String, ArrayList<DefaultConfigState>> hashMap) {

        if (defaultConfigStateHashMap == null) {
            defaultConfigStateHashMap = new HashMap<String, ArrayList<DefaultConfigState>>();
        }


        // The argument replaces the map even when it is null, so the fresh map created just above
        // is discarded.
        defaultConfigStateHashMap = hashMap;
    }

    /**
     * Unlike CustomColorSettings, nothing is pruned first. Every key's list must be non-null,
     * because its size is written without a check.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //save the size of the hash map
        dest.writeInt(defaultConfigStateHashMap.size());

        //You have to use EntrySet to access both the key and values of the <String,Object>
        for (Map.Entry<String, ArrayList<DefaultConfigState>> e : defaultConfigStateHashMap.entrySet()) {

            String stateKey = e.getKey();
            dest.writeString(stateKey);

            List<DefaultConfigState> configStates = e.getValue();
            dest.writeInt(configStates.size());

            for (DefaultConfigState oneConfigState : configStates) {
                // Each state is written with flags 0 rather than the caller's flags.
                dest.writeParcelable(oneConfigState, 0);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entries are merged into the current map. A repeated name keeps the last list read.
     */
    public void readFromParcel(Parcel in) {
        //read the size of the hash map
        int listSize = in.readInt();
        //null item should not have been saved, so here only loop exactly the right number of times
        for (int i = 0; i < listSize; i++) {
            String moodName = in.readString();
            int moodStatesSize = in.readInt();
            List<DefaultConfigState> moodStates = new ArrayList<DefaultConfigState>(moodStatesSize);
            //the states are read with the ClassLoader passed to readParcelable
            for (int j = 0; j < moodStatesSize; j++) {

                moodStates.add((DefaultConfigState) in.readParcelable(DefaultConfigState.class.getClassLoader()));

            }


            // The raw ArrayList cast is needed because moodStates is declared as a List.
            defaultConfigStateHashMap.put(moodName, (ArrayList) moodStates);

        }

    }

    /**
     * Converts the Default HashMapContainer to the Custom HashMapContainer
     *
     * @return HashMap
     */

    public HashMap<String, ArrayList<CustomConfigState>> getMapAsCustomConfig() {

        HashMap<String, ArrayList<CustomConfigState>> customMap = new HashMap<>();

        if (defaultConfigStateHashMap != null && defaultConfigStateHashMap.size() > 0) {
            for (Map.Entry<String, ArrayList<DefaultConfigState>> entry : defaultConfigStateHashMap.entrySet()) {

                ArrayList<DefaultConfigState> configStates = entry.getValue();

                ArrayList<CustomConfigState> customConfigStates = new ArrayList<>();

                if (configStates != null && configStates.size() > 0) {

                    for (int i = 0; i < configStates.size(); i++) {

                        DefaultConfigState currentConfigState = configStates.get(i);
                        customConfigStates.add(new CustomConfigState(currentConfigState));
                    }
                }
                customMap.put(entry.getKey(), customConfigStates);
            }


        }
        return customMap;
    }

}
