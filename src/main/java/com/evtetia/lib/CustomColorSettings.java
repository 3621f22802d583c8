/*
 * Keeps a map from a mood name to that mood's list of CustomConfigState entries and flattens it
 * into a Parcel. The Parcel holds an entry count, then for each entry its name, a state count and
 * each state written as a Parcelable. readFromParcel reads that same layout back and adds the
 * entries into the existing map. Several constructors and the setter store the caller's map by
 * reference. Any change, including the pruning done in writeToParcel, is therefore seen by every
 * holder of that map.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomColorSettings implements Parcelable {

    /**
     * Keyed by mood name. Each value is the ordered list of per-entity states for that mood.
     */
    public HashMap<String, ArrayList<CustomConfigState>> customConfigStateHashMap = new HashMap<>();

    public static final Creator<CustomColorSettings> CREATOR = new Creator<CustomColorSettings>() {
        @Override
        public CustomColorSettings createFromParcel(Parcel in) {
            return new CustomColorSettings(in);
        }

        @Override
        public CustomColorSettings[] newArray(int size) {
            return new CustomColorSettings[size];
        }
    };

    public CustomColorSettings() {
        if (customConfigStateHashMap == null) {
            customConfigStateHashMap = new HashMap<String, ArrayList<CustomConfigState>>();
        }
    }

    protected CustomColorSettings(Parcel in) {
        customConfigStateHashMap = new HashMap<String, ArrayList<CustomConfigState>>();
        readFromParcel(in);
    }


    /**
     * The two objects end up sharing one map instance, so edits through either one show up in
     * both.
     */
    public CustomColorSettings(CustomColorSettings tempCustomColorSettings) {
        customConfigStateHashMap = tempCustomColorSettings.customConfigStateHashMap;
    }

    public CustomColorSettings(HashMap<String, ArrayList<CustomConfigState>> hashMap) {

        customConfigStateHashMap = hashMap;
    }

    /**
     * Entries are added to the current map rather than replacing it. A name read twice keeps only
     * its last list.
     */
    public void readFromParcel(Parcel in) {

        try {
            //read the size of the hash map
            int listSize = in.readInt();

            for (int i = 0; i < listSize; i++) {
                String moodName = in.readString();
                int moodStatesSize = in.readInt();
                List<CustomConfigState> moodStates = new ArrayList<CustomConfigState>(moodStatesSize);

                for (int j = 0; j < moodStatesSize; j++) {
                    // Each state is read with CustomConfigState's class loader so readParcelable
                    // can resolve the class name stored ahead of it.
                    moodStates.add((CustomConfigState) in.readParcelable(CustomConfigState.class.getClassLoader()));
                }

                customConfigStateHashMap.put(moodName, (ArrayList) moodStates);

            }
        } catch (Exception e) {
            Log2.error(e.toString());
        }
    }

    /**
     * Returns the current HashMap.
     *
     * @return The HashMap.
     */
    public HashMap<String, ArrayList<CustomConfigState>> getConfigHashMap() {
        if (customConfigStateHashMap != null) {
            return customConfigStateHashMap;
        } else {
            return customConfigStateHashMap;
        }

    }

    // Sets the value of the custom setting.
    public void setCustomConfigStateHashMap(HashMap<String, ArrayList<CustomConfigState>> hashMap) {

        if (customConfigStateHashMap == null) {
            customConfigStateHashMap = new HashMap<String, ArrayList<CustomConfigState>>();
        }

        if (hashMap != null) {
            customConfigStateHashMap = hashMap;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {

        if (customConfigStateHashMap.size() > 0 || customConfigStateHashMap.entrySet() != null) {
            Iterator<Map.Entry<String, ArrayList<CustomConfigState>>> iterator = customConfigStateHashMap.entrySet().iterator();

            // drop entries without key or states before writing
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<CustomConfigState>> entry = iterator.next();

                // An entry with a null key, a null list or an empty list is removed from the held
                // map itself, not just left out of the output. This keeps the written count equal
                // to the number of entries that follow.
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().size() == 0) {
                    iterator.remove();
                }
            }

            if (customConfigStateHashMap.size() == 0) {//no profiles
                // A zero count is still written so the reader's loop runs no times instead of
                // reading past the data.
                dest.writeInt(0);

            } else {
                //save the size of the hash map
                dest.writeInt(customConfigStateHashMap.size());

                for (Map.Entry<String, ArrayList<CustomConfigState>> e : customConfigStateHashMap.entrySet()) {

                    String stateKey = e.getKey();
                    dest.writeString(stateKey);

                    List<CustomConfigState> configStates = e.getValue();

                    // After the pruning above, every list reaching this point is non-null and
                    // non-empty.
                    if (configStates != null) {

                        dest.writeInt(configStates.size());

                        for (CustomConfigState oneConfigState : configStates) {
                            dest.writeParcelable(oneConfigState, flags);
                        }

                    }
                }
            }
        }
    }

}
