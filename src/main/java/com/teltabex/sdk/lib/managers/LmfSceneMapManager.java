/*
 * Keeps scene mappings keyed by the lowercased mood name, the room id and the bridge MAC joined
 * with underscores; for example, mood "Relax", room "3" and MAC "m1" give "relax_3_m1". Lookups
 * run both from mood to scene id and back. The profile manager loads the map through
 * setScenesHashMap and reads it back as a list through getScenesMap when storing a profile.
 */
package com.teltabex.sdk.lib.managers;

import com.evtetia.lib.LmfHueSceneMapping;

import app.logging.Log2;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LmfSceneMapManager {

    private static LmfSceneMapManager instance = null;

    public ConcurrentHashMap<String, LmfHueSceneMapping> scenesMap = new ConcurrentHashMap<>();

    public static LmfSceneMapManager getInstance() {
        if (instance == null) {
            instance = new LmfSceneMapManager();
        }
        return instance;
    }

    /**
     * Exact key lookup: only the mood name is lowercased, so the room id and MAC must match as
     * stored; ("Relax", "3", "m1") looks up "relax_3_m1".
     */
    public String getSceneId(String sceneName, String roomID, String bridge_mac) {
        String id = null;
        LmfHueSceneMapping value = scenesMap.get(sceneName.toLowerCase() + "_" + roomID + "_" + bridge_mac);

        if (value != null) {
            id = value.getSceneId();
        }
        return id;
    }

    /**
     * Matches on mood and room only, ignoring the bridge, and returns the scene name of the first
     * match. ConcurrentHashMap fixes no iteration order, so which one that is can vary when
     * several bridges match.
     */
    public String getSceneName(String sceneName, String roomID) {
        String id = null;
        String prefix = sceneName.toLowerCase() + "_" + roomID;

        for (LmfHueSceneMapping value : scenesMap.values()) {
            if ((value.getMoodName().toLowerCase() + "_" + value.getRoomId()).equals(prefix)) {
                id = value.getSceneName();
                break;
            }
        }
        return id;
    }

    /**
     * Compares scene ids with case ignored and returns the mood of the first match, or null.
     */
    public String getMoodBySceneId(String sceneId) {

        for (LmfHueSceneMapping value : scenesMap.values()) {
            if (value.getSceneId().toLowerCase().equalsIgnoreCase(sceneId.toLowerCase())) {
                return value.getMoodName();
            }
        }

        return null;
    }

    public void addScene(LmfHueSceneMapping sceneObj) {
        checkForDuplicates(sceneObj);
        // A mapping with the same mood, room and bridge replaces the earlier one under the same
        // key.
        scenesMap.put(sceneObj.getMoodName().toLowerCase() + "_" + sceneObj.getRoomId() + "_" + sceneObj.getBridge_mac(), sceneObj);
    }

    private void checkForDuplicates(LmfHueSceneMapping sceneObj) {


        LmfHueSceneMapping value = scenesMap.get(sceneObj.getMoodName().toLowerCase() + "_" + sceneObj.getRoomId() + "_" + sceneObj.getBridge_mac());

        if(value != null) {
            scenesMap.remove(sceneObj.getMoodName().toLowerCase() + "_" + sceneObj.getRoomId() + "_" + sceneObj.getBridge_mac());
        }
    }

    /**
     * Returns the live map, so the caller's changes act directly on this manager.
     */
    public ConcurrentHashMap<String, LmfHueSceneMapping> getAllMappings() {
        return scenesMap;
    }

    /**
     * The scene name is compared with case ignored but the MAC exactly, and every entry examined
     * is logged.
     */
    public synchronized String getSceneIdByName(String sceneName, String bridge_mac) {
        Log2.info("searching for " + sceneName);
        for (LmfHueSceneMapping sceneObj : scenesMap.values()) {
            Log2.info("sceneObj " + sceneObj.getBridge_mac() + " " + sceneObj.getSceneId() + " " + sceneObj.getSceneName());
            if (sceneObj.getSceneName().equalsIgnoreCase(sceneName) && sceneObj.getBridge_mac().equals(bridge_mac)) {
                Log2.info("found bridge " + sceneObj.getBridge_mac() + " " + sceneObj.getSceneId() + " " + sceneObj.getSceneName());
                return sceneObj.getSceneId();
            }
        }

        return null;
    }

    /**
     * Adds to the existing entries without clearing them; a null or empty list changes nothing.
     */
    public void setScenesHashMap(ArrayList<LmfHueSceneMapping> scenesArrayList){
        if(scenesMap == null){
            scenesMap = new ConcurrentHashMap<>();
        }

        if(scenesArrayList != null && scenesArrayList.size() > 0) {
            for (LmfHueSceneMapping sceneObj :
                    scenesArrayList) {
                scenesMap.put(sceneObj.getMoodName().toLowerCase() + "_" + sceneObj.getRoomId() + "_" + sceneObj.getBridge_mac(), sceneObj);
            }
        }

    }

    public synchronized ArrayList<LmfHueSceneMapping> getScenesMap() {
        if(scenesMap == null && scenesMap.size() <= 0){
            return null;
        }
        // Returns a new list of the current values, so changes to the list don't reach the map.
        ArrayList<LmfHueSceneMapping> scenesArrayList = new ArrayList<>();
        for (LmfHueSceneMapping scene :
                scenesMap.values()) {
            scenesArrayList.add(scene);
        }
        return scenesArrayList;

    }

    public void removeAll(){
        if(!(scenesMap == null)){
            scenesMap.clear();
        }

    }
}
