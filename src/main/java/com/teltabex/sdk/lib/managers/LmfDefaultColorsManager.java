/*
 * Keeps, for each lowercased mood key, a list of DefaultConfigState entries tagged by entity id,
 * plus a separate map of custom mood names. Adding one or several states for a mood first drops
 * any stored entries whose entity id matches case-insensitively, then appends the new ones.
 * Lookups lowercase the mood key and scan its list for a case-insensitive id match. Only the
 * mood-to-states map travels through a Parcel, as one serializable value inside a Bundle, and
 * getInstance lazily creates one shared instance beside the public constructor.
 */
package com.teltabex.sdk.lib.managers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evtetia.lib.DefaultConfigState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LmfDefaultColorsManager implements Parcelable {
	
	/**
	 * The single-entry methods always store keys lowercased, but a map installed whole through
	 * addDefaultConfig(HashMap), setDefaultColorSettings or unparcelling keeps its own keys, and
	 * since lookups lowercase their argument, mixed-case keys there are not found.
	 */
	HashMap<String, ArrayList<DefaultConfigState>> defaultColorSettings = new HashMap<String, ArrayList<DefaultConfigState>>();
	/**
	 * Not written to the parcel, so an instance rebuilt from a Parcel starts with an empty names
	 * map.
	 */
	public HashMap<String, String> customMoodsNamesHashMap = new HashMap<String, String>();
	/**
	 * Created on the first getInstance call; objects made with the public constructor do not share
	 * its data.
	 */
	private static LmfDefaultColorsManager instance;
	
	
	public LmfDefaultColorsManager(){
		
	}
	
	/**
	 * readFromParcel then replaces this map with the deserialized one, so the parcel's content is
	 * what remains.
	 */
	protected LmfDefaultColorsManager(Parcel in) {
        defaultColorSettings = new HashMap<String, ArrayList<DefaultConfigState>>();
        readFromParcel(in);
    }
	
	public void readFromParcel(Parcel in) {
        // Must mirror writeToParcel: one Bundle holding the map under "custom_colorsettings"; if
        // that key is absent, getSerializable returns null and the map becomes null.
        Bundle bundle = in.readBundle();
        defaultColorSettings = (HashMap<String, ArrayList<DefaultConfigState>>)bundle.getSerializable("custom_colorsettings");
    }


	public static LmfDefaultColorsManager getInstance(){
		if(instance == null){
			instance = new LmfDefaultColorsManager();
		}
		
		return instance;
	}
	
	/**
	 * Returns the live map rather than a copy, so edits by the caller change the stored settings.
	 */
	public HashMap<String,ArrayList<DefaultConfigState>> getDefaultColorSettings(){
		return defaultColorSettings;
	}
	public HashMap<String, String> getCustomMoodsNames(){
		return customMoodsNamesHashMap;
	}
	
	/**
	 * Example: with mood "relax" holding [A, b], adding a state with id "B" under key "Relax"
	 * leaves "relax" mapped to [A, the new B], with the new entry last.
	 */
	public void addDefaultConfig(String moodKey, DefaultConfigState state){
		
		/* check if this moodKey already has a value */
        ArrayList<DefaultConfigState> data = defaultColorSettings.get(moodKey.toLowerCase());
        if (data != null) {

            // Matches are gathered first and removed afterwards, because removing from data inside
            // the for-each would throw ConcurrentModificationException.
            ArrayList<DefaultConfigState> removes = new ArrayList<DefaultConfigState>();

            /* Iterating the list of custom moods */
            for (DefaultConfigState s1 : data) {

                if (s1.getEntityId().equalsIgnoreCase(state.getEntityId())) {

                    /* finding the ones that have the same identifier */
                    removes.add(s1);
                }
            }

            for (DefaultConfigState o : removes) {
                /* removing the ones with the same identifier */
                data.remove(o);
            }

            /* clearing previous data */
            defaultColorSettings.remove(moodKey.toLowerCase());
        }

        /* putting in the default color settings the previous update data */
        ArrayList<DefaultConfigState> newData = new ArrayList<DefaultConfigState>();

        // A fresh list is stored, so a caller still holding the old list sees the removals but not
        // the added state.
        if (data != null) {
            newData.addAll(data);
        }

        /* add the new data */
        newData.add(state);

        defaultColorSettings.put(moodKey.toLowerCase(), newData);
	}
	
	/**
	 * Installs the given map object itself in place of the current one; nothing is merged and keys
	 * are not lowercased.
	 */
	public void addDefaultConfig(HashMap<String,ArrayList<DefaultConfigState>> settings){
		defaultColorSettings = settings;
	}
	
	/**
	 * Replaces the names map wholesale with the caller's object.
	 */
	public void addCustomMoodsNamesConfig(HashMap<String,String> customMoodsNames){
		customMoodsNamesHashMap = customMoodsNames;
	}
	
	/**
	 * Returns the stored list itself, or null when the mood has no entry.
	 */
	public ArrayList<DefaultConfigState> getConfigStatesForMood(String moodKey){
		
		return defaultColorSettings.get(moodKey.toLowerCase());
	}
	
	/**
	 * Returns the first state in the mood whose id equals identifier ignoring case; null when the
	 * map is null or empty, the mood is unknown or nothing matches.
	 */
	public DefaultConfigState getConfigStateForLight(String moodKey, String identifier){
		
		if(defaultColorSettings != null && defaultColorSettings.size() > 0){
			if(defaultColorSettings.size() > 0){
				ArrayList<DefaultConfigState> defaultLightStates = defaultColorSettings.get(moodKey.toLowerCase());
		
				if(defaultLightStates != null){
					for(DefaultConfigState defaultState : defaultLightStates){
						if(defaultState.getEntityId().toLowerCase().equalsIgnoreCase(identifier.toLowerCase())){
							return defaultState;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same search as getConfigStateForLight, so group and light entries share one id space within
	 * a mood and either method finds the same entry.
	 */
	public DefaultConfigState getDefaultStateForGroup(String moodKey, String groupIdentifier){
		if(defaultColorSettings != null){
			if(defaultColorSettings.size() > 0){
				ArrayList<DefaultConfigState> defaultLightStates = defaultColorSettings.get(moodKey.toLowerCase());
		
				if(defaultLightStates != null){
					for(DefaultConfigState defaultState : defaultLightStates){
						if(defaultState.getEntityId().toLowerCase().equalsIgnoreCase(groupIdentifier.toLowerCase())){
							return defaultState;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Deletes every matching entry in place through the iterator, keeping the same list object, so
	 * earlier references see the change; an unknown mood is ignored.
	 */
	public void removeDefaultColorSettingsForLight(String moodName, String lightIdentifier){
		
        ArrayList<DefaultConfigState> config = defaultColorSettings.get(moodName.toLowerCase());
        if (config != null) {
            Iterator<DefaultConfigState> it = config.iterator();
            while (it.hasNext()) {
                if (it.next().getEntityId().equalsIgnoreCase(lightIdentifier)) {
                    it.remove();
                }
            }
        }
	}
	
	/**
	 * Batch form of addDefaultConfig: stored entries whose id matches any id in updatedDataList
	 * are dropped, then the whole list is appended in its given order. Example: stored [a, b, c]
	 * with update [B, D] gives [a, c, B, D].
	 */
	public void addCustomConfigs(String moodName, ArrayList<DefaultConfigState> updatedDataList){
		
		ArrayList<DefaultConfigState> data = defaultColorSettings.get(moodName.toLowerCase());
        if (data != null) {

            ArrayList<DefaultConfigState> removes = new ArrayList<DefaultConfigState>();

            /* Iterating the list of custom moods */
            for (DefaultConfigState s1 : data) {
                // Cost grows as stored count times update count.
                for (DefaultConfigState s2 : updatedDataList) {
                    if (s1.getEntityId().equalsIgnoreCase(s2.getEntityId())) {

                        /* finding the ones that have the same identifier */
                        removes.add(s1);
                    }
                }
            }

            for (DefaultConfigState o : removes) {

                /* removing the ones with the same identifier */
                data.remove(o);

            }

            /* clearing previous data */
            defaultColorSettings.remove(moodName.toLowerCase());
        }

        /* putting in the default color settings the previous update data */
        ArrayList<DefaultConfigState> newData = new ArrayList<DefaultConfigState>();
        
        if (data != null) {
            newData.addAll(data);
        }

        /* add the new data */
        newData.addAll(updatedDataList);
        defaultColorSettings.put(moodName.toLowerCase(), newData);
	}
	
	/**
	 * The same list is put back after removal; when the mood had no entry, null is stored under
	 * the lowercased key, so containsKey becomes true while get still returns null.
	 */
	public void removeDefaultConfig(String moodKey, String identifier) {
		/* check if this moodKey already has a value */
        ArrayList<DefaultConfigState> data = defaultColorSettings.get(moodKey.toLowerCase());
        if (data != null) {

            ArrayList<DefaultConfigState> removes = new ArrayList<DefaultConfigState>();

            /* Iterating the list of custom moods */
            for (DefaultConfigState s1 : data) {

                if (s1.getEntityId().equalsIgnoreCase(identifier)) {

                    removes.add(s1);
                }
            }

            for (DefaultConfigState o : removes) {
                /* removing the ones with the same identifier */
                data.remove(o);
            }

            /* clearing previous data */
            defaultColorSettings.remove(moodKey.toLowerCase());
        }

        /* putting in the default color settings the previous update data */
        defaultColorSettings.put(moodKey.toLowerCase(), data);
		
	}
	
	
	/**
	 * Same effect as addDefaultConfig(HashMap): the caller's map object becomes the stored map.
	 */
	public void setDefaultColorSettings(HashMap<String, ArrayList<DefaultConfigState>> colorSettings){
		this.defaultColorSettings = colorSettings;
	}
	
	
	/**
	 * Each rebuilt object is a new instance, separate from the one returned by getInstance.
	 */
	public static final Creator<LmfDefaultColorsManager> CREATOR = new Creator<LmfDefaultColorsManager>() {
        @Override
        public LmfDefaultColorsManager createFromParcel(Parcel in) {
            return new LmfDefaultColorsManager(in);
        }
        @Override
        public LmfDefaultColorsManager[] newArray(int size) {
            return new LmfDefaultColorsManager[size];
        }
    };
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	/**
	 * HashMap and ArrayList are Serializable, but the DefaultConfigState elements must be too for
	 * the Bundle to be written.
	 */
	@Override
    public void writeToParcel(Parcel out, int i) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("custom_colorsettings", defaultColorSettings);
        
        out.writeBundle(bundle);

    }
	
	/**
	 * Empties the map in place, so references returned earlier also see it empty; the names map is
	 * left as it is.
	 */
	public void removeAll(){
		if(defaultColorSettings != null){
			 defaultColorSettings.clear();
		}
	}
}
