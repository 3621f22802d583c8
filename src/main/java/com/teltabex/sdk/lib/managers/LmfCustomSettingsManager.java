/*
 * Keeps custom light states for each mood in memory. customColorSettings maps a lower-cased mood
 * name to a list of CustomConfigState, normally one per entity id. The add methods drop a mood's
 * existing states for the incoming entity ids before appending, so adding replaces rather than
 * duplicates, while the remove and flag methods edit lists in place. Maps are handed out and taken
 * in by reference, so callers share the same objects with this singleton. A separate map of custom
 * mood names is stored and returned as given.
 */
package com.teltabex.sdk.lib.managers;

import com.evtetia.lib.CustomConfigState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LmfCustomSettingsManager {

    private static LmfCustomSettingsManager instance;
    /**
     * Every accessor lowercases its mood argument, so keys set through addCustomConfig(HashMap) or
     * setCustomColorSettings must already be lower-case to be found.
     */
    HashMap<String, ArrayList<CustomConfigState>> customColorSettings = new HashMap<>();
    ArrayList<HashMap<String, ArrayList<CustomConfigState>>> allCustomConfigs = new ArrayList<>();
    public HashMap<String, String> customMoodsNamesHashMap = new HashMap<>();

    public static LmfCustomSettingsManager getInstance() {
        if (instance == null) {
            instance = new LmfCustomSettingsManager();
        }
        return instance;
    }

    /**
     * Recreates the map if it was set to null and prunes entries whose key is null or whose list
     * is null or empty. It returns the live map, so the pruning affects every other method.
     */
    public HashMap<String, ArrayList<CustomConfigState>> getCustomColorSettings() {

        if (customColorSettings == null) {
            customColorSettings = new HashMap<>();
        }

        if (customColorSettings.size() > 0 || customColorSettings.entrySet() != null) {
            Iterator<Map.Entry<String, ArrayList<CustomConfigState>>> iter = customColorSettings.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ArrayList<CustomConfigState>> entry = iter.next();
                // Remove entries with a null key or a null or empty value
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().size() == 0) {
                    iter.remove();
                }
            }
        }

        return customColorSettings;
    }

    public HashMap<String, String> getCustomMoodsNames() {

        return customMoodsNamesHashMap;
    }

    /**
     * Sets one entity's state for a mood. Old states with the same entity id, ignoring case, are
     * removed from the existing list in place, and a new list of the survivors plus the new state
     * replaces it. Example: [A, B] plus a new B gives [A, B']. A mood's first state creates its
     * list.
     */
    public synchronized void addCustomConfig(String config, CustomConfigState customConfigState) {
        if (customColorSettings != null) {
            ArrayList<CustomConfigState> customConfigStateList = customColorSettings.get(config.toLowerCase());
            if (customConfigStateList != null) {
                for (Iterator<CustomConfigState> iterator = customConfigStateList.iterator(); iterator.hasNext(); ) {
                    CustomConfigState configState = iterator.next();
                    if (configState.getEntityId().equalsIgnoreCase(customConfigState.getEntityId())) {
                        // Remove the current element from the iterator and the list.
                        iterator.remove();
                    }
                }

                customColorSettings.remove(config.toLowerCase());
            }

            ArrayList<CustomConfigState> configStatesList = new ArrayList<>();
            if (customConfigStateList != null) {
                configStatesList.addAll(customConfigStateList);
            }

            configStatesList.add(customConfigState);
            customColorSettings.put(config.toLowerCase(), configStatesList);
        } else {
            customColorSettings = new HashMap<>();
            ArrayList<CustomConfigState> configStateList = new ArrayList<>();
            configStateList.add(customConfigState);
            customColorSettings.put(config.toLowerCase(), configStateList);
        }
    }

    /**
     * Replaces the whole map with the caller's map without copying, so later edits made here also
     * show in the caller's map.
     */
    public void addCustomConfig(HashMap<String, ArrayList<CustomConfigState>> configStates) {
        this.customColorSettings = configStates;
    }

    public void addCustomMoodsNamesConfig(HashMap<String, String> customMoodsNames) {
        this.customMoodsNamesHashMap = customMoodsNames;
    }


    /**
     * Returns the live list for the mood, or null when the mood has none.
     */
    public ArrayList<CustomConfigState> getConfigStatesForMood(String configName) {
        return customColorSettings.get(configName.toLowerCase());
    }

    /**
     * Returns the first state for the mood whose entity id matches ignoring case, or null when the
     * map, the mood's list or a match is missing.
     */
    public CustomConfigState getConfigStateForLight(String configToDelete, String entityIdToDelete) {

        if (customColorSettings != null && customColorSettings.size() > 0) {

            if (customColorSettings != null && customColorSettings.size() > 0) {

                ArrayList<CustomConfigState> configStatesList = customColorSettings.get(configToDelete.toLowerCase());

                if (configStatesList != null) {

                    for (Iterator<CustomConfigState> iterator = configStatesList.iterator(); iterator.hasNext(); ) {
                        CustomConfigState customConfigState = iterator.next();

                        if (customConfigState.getEntityId().toLowerCase().equalsIgnoreCase(entityIdToDelete.toLowerCase())) {
                            return customConfigState;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Performs the same lookup as getConfigStateForLight.
     */
    public CustomConfigState getConfigStateForGroup(String configToDelete, String entityIdToDelete) {

        if (customColorSettings != null && customColorSettings.size() > 0) {

            ArrayList<CustomConfigState> configStatesList = customColorSettings.get(configToDelete.toLowerCase());

            if (configStatesList != null) {

                for (Iterator<CustomConfigState> iterator = configStatesList.iterator(); iterator.hasNext(); ) {
                    CustomConfigState customConfigState = iterator.next();

                    if (customConfigState.getEntityId().toLowerCase().equalsIgnoreCase(entityIdToDelete.toLowerCase())) {
                        return customConfigState;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes the entity's state from the mood's list, case ignored; other entities keep theirs.
     */
    public void removeCustomColorSettingsForLight(String configName, String entityId) {

        // The list stays in the map even when emptied, and getCustomColorSettings prunes it later.
        ArrayList<CustomConfigState> configList = customColorSettings.get(configName.toLowerCase());

        if (configList != null) {
            Iterator<CustomConfigState> it = configList.iterator();
            while (it.hasNext()) {
                if (it.next().getEntityId().equalsIgnoreCase(entityId)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Bulk form of addCustomConfig: it removes the mood's states whose entity id appears among
     * newConfigStates, then appends all new states in their given order. Example: [A, B] with [B',
     * C] gives [A, B', C]. Repeated ids within newConfigStates are all kept.
     */
    public void addCustomConfigs(String configToDelete, ArrayList<CustomConfigState> newConfigStates) {
        ArrayList<CustomConfigState> configStates = customColorSettings.get(configToDelete.toLowerCase());
        if (configStates != null) {
            for (Iterator<CustomConfigState> iterator = configStates.iterator(); iterator.hasNext(); ) {
                CustomConfigState customConfigState = iterator.next();

                for (CustomConfigState it : newConfigStates) {
                    if (customConfigState.getEntityId().equalsIgnoreCase(it.getEntityId())) {
                        iterator.remove();
                        break;
                    }
                }
            }

            customColorSettings.remove(configToDelete.toLowerCase());
        }

        ArrayList<CustomConfigState> configStatesList = new ArrayList<>();
        if (configStates != null) {
            configStatesList.addAll(configStates);
        }

        configStatesList.addAll(newConfigStates);
        customColorSettings.put(configToDelete.toLowerCase(), configStatesList);
    }

    /**
     * Removes every state of the entity from the mood's list. The list is put back even when
     * empty, and a mood with no list ends up mapped to null; getCustomColorSettings prunes both.
     */
    public synchronized void removeCustomConfig(String configToDelete, String entityIdToDelete) {
        ArrayList<CustomConfigState> configStateList = customColorSettings.get(configToDelete.toLowerCase());

        if (configStateList != null) {
            for (Iterator<CustomConfigState> iterator = configStateList.iterator(); iterator.hasNext(); ) {
                CustomConfigState customConfigState = iterator.next();
                if (customConfigState.getEntityId().equalsIgnoreCase(entityIdToDelete)) {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }

            customColorSettings.remove(configToDelete.toLowerCase());
        }

        customColorSettings.put(configToDelete.toLowerCase(), configStateList);
    }

    /**
     * Replaces the map by reference. A null argument leaves it null until getCustomColorSettings
     * or the single-state addCustomConfig recreates it.
     */
    public void setCustomColorSettings(HashMap<String, ArrayList<CustomConfigState>> customColorSettingsAnotherHashMap) {
        if (customColorSettings == null) {
            customColorSettings = new HashMap<>();
        }
        customColorSettings = customColorSettingsAnotherHashMap;
    }

    /**
     * Clears the changed flag on every state of the mood; a missing or empty mood is left alone.
     */
    public void setIsChangedFalseForMood(String config) {
        ArrayList<CustomConfigState> customConfigStateList = customColorSettings.get(config.toLowerCase());

        if (customConfigStateList != null && customConfigStateList.size() > 0) {
            for (CustomConfigState customConfigState : customConfigStateList) {
                customConfigState.setIsChanged(false);
            }
        }
    }

    /**
     * Sets the changed flag on every state of the mood, mirroring setIsChangedFalseForMood.
     */
    public void setIsChangedTrueForMood(String config) {
        ArrayList<CustomConfigState> customConfigStateList = customColorSettings.get(config.toLowerCase());

        if (customConfigStateList != null && customConfigStateList.size() > 0) {
            for (CustomConfigState customConfigState : customConfigStateList) {
                customConfigState.setIsChanged(true);
            }
        }
    }

    /**
     * Empties the map in place, so maps obtained earlier also become empty; the custom mood names
     * are left as they are.
     */
    public void removeAll() {
        if (customColorSettings != null) {
            customColorSettings.clear();
        }
    }
}
