/*
 * Rebuilds a CustomColorSettings from mood JSON, where each mood key maps to an object of entity
 * keys holding color, brightness and ct. The Gson element is turned into text and parsed again
 * with org.json, and each mood's entries become CustomConfigState objects collected in a set per
 * mood. Group entries are expanded into one state per light by asking the paired bridges given to
 * the constructor for that room's lights. Channels all at or below 1 are scaled by 255, and
 * brightness above 1 is divided by 100, before states are built.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.evtetia.lib.CustomColorConfig;
import com.evtetia.lib.CustomColorSettings;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;

import app.logging.Log2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts JSON to Custom mood object
 */
public class CustomColorSettingsDeserializer implements JsonDeserializer<CustomColorSettings> {

    /**
     * Bridges searched by getLights; the list passed in is kept by reference, so later changes to
     * it affect group expansion.
     */
    List<ProfileBridge> pairedBridges;

    public CustomColorSettingsDeserializer(List<ProfileBridge> myBridges) {
        pairedBridges = myBridges;
    }

    @Override
    public synchronized CustomColorSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        CustomColorSettings customColorSettings = null;
        if(json != null ){
            String customMoodTransitionMapJson = json.toString();
            try {
                JSONObject json2 = new JSONObject(customMoodTransitionMapJson);
                Iterator<?> moodMaps = json2.keys();
                // Shared across iterations, but each branch reads all four before use, so no value
                // carries over from one entry to the next.
                float brightness = 0;
                double red = 0;
                double green = 0;
                double blue = 0;
                HashMap<String, ArrayList<CustomConfigState>> map = new HashMap<String, ArrayList<CustomConfigState>>();
                while (moodMaps.hasNext()) {
                    String moodMap = (String) moodMaps.next();
                    JSONObject mapData = json2.getJSONObject(moodMap);
                    Iterator<?> attributeObject = mapData.keys();
                    // Each mood key gets its own set, so states of different moods never merge.
                    Set<CustomConfigState> stateSet = new HashSet<CustomConfigState>();
                    while (attributeObject.hasNext()) {
                        /* Work on states of a mood in the room set*/
                        String entityId = (String) attributeObject.next();

                        // general_brightness is skipped whatever its case; every other key is
                        // treated as a light or a group.
                        if (!entityId.equalsIgnoreCase(ConstantsLib.GENERAL_BRIGHTNESS)) {
                            //Case single Light
                            // A key without group_ names a single light, and its key is kept as
                            // the entity id.
                            if (!entityId.contains(ConstantsLib.GROUP_)) {
                                brightness = (float) mapData.getJSONObject(entityId).getDouble(ConstantsLib.BRIGHTNESS);
                                red = mapData.getJSONObject(entityId).getJSONObject(ConstantsLib.COLOR).getDouble(ConstantsLib.RED);
                                green = mapData.getJSONObject(entityId).getJSONObject(ConstantsLib.COLOR).getDouble(ConstantsLib.GREEN);
                                blue = mapData.getJSONObject(entityId).getJSONObject(ConstantsLib.COLOR).getDouble(ConstantsLib.BLUE);

                                // Scaling happens only when all three channels are at most 1:
                                // (0.5, 1, 0) becomes (127.5, 255, 0), while (0.5, 200, 0) is kept
                                // as is.
                                if ((float) red <= 1 && (float) green <= 1 && (float) blue <= 1 ) {
                                    //backwards compatibility... if values are below or equal to 1, then set values to 255 scale
                                    red *= 255;
                                    blue *= 255;
                                    green *= 255;
                                }
                                // Brightness 80 becomes 0.8, while 1 and 0.6 stay unchanged.
                                if(brightness > 1) {
                                    //backwards compatibility... only divide if greater than 1
                                    brightness = brightness / 100;
                                }
                                CustomColorConfig customColorConfig = new CustomColorConfig((float) red, (float) green, (float) blue);

                                // 153 is used when ct is missing or unreadable; a getInt failure
                                // falls back to getDouble, whose cast truncates, so 370.9 gives
                                // 370.
                                int ct = 153;
                                try {
                                    ct = mapData.getJSONObject(entityId).getInt(ConstantsLib.CT);
                                }catch (Exception e) {
                                    //ct may be stored as a decimal number
                                    try {
                                         ct = (int)mapData.getJSONObject(entityId).getDouble(ConstantsLib.CT);
                                    }catch (Exception e2) {
                                        //keep the default
                                    }
                                }

                                CustomConfigState customConfigState = new CustomConfigState(entityId, customColorConfig, brightness, ct);

                                // A light's own state replaces one that a group listed before it gave.
                                stateSet.remove(customConfigState);
                                stateSet.add(customConfigState);
                            }

                            //Case any group of lights
                            if (entityId.contains(ConstantsLib.GROUP_)) {
                                brightness = (float) mapData.getJSONObject(entityId).getDouble(ConstantsLib.BRIGHTNESS);
                                red = mapData.getJSONObject(entityId).getJSONObject(ConstantsLib.COLOR).getDouble(ConstantsLib.RED);
                                green = mapData.getJSONObject(entityId).getJSONObject(ConstantsLib.COLOR).getDouble(ConstantsLib.GREEN);
                                blue = mapData.getJSONObject(entityId).getJSONObject(ConstantsLib.COLOR).getDouble(ConstantsLib.BLUE);

                                // Group colors follow the same rule, so (1, 1, 1) becomes (255,
                                // 255, 255).
                                if (red <= 1 && green <= 1 && blue <= 1 ) {
                                    //backwards compatibility... if values are below or equal to 1, then set values to 255 scale
                                    red *= 255;
                                    blue *= 255;
                                    green *= 255;
                                }
                                if(brightness > 1) {
                                    //backwards compatibility... only divide if greater than 1
                                    brightness = brightness / 100;
                                }
                                CustomColorConfig customColorConfig = new CustomColorConfig((float) red, (float) green, (float) blue);

                                /* Expand the group into the lights of that room on all paired bridges */
                                String roomName = entityId.split(ConstantsLib.GROUP_, 2)[1];
                                // Lights from every paired bridge for that room; an empty result
                                // adds no states for this group.
                                List<ProfileLight> lightsListGroup = getLights(roomName);

                                int ct = 153;
                                try {
                                    ct = mapData.getJSONObject(entityId).getInt(ConstantsLib.CT);
                                }catch (Exception e) {
                                    //ct may be stored as a decimal number
                                    try {
                                        ct = (int)mapData.getJSONObject(entityId).getDouble(ConstantsLib.CT);
                                    }catch (Exception e2) {
                                        //keep the default
                                    }
                                }

                                for(ProfileLight light : lightsListGroup){
                                    String id = light.identifier;
                                    // Each light gets its own entity id of identifier@bridgeMac;
                                    // if the set already holds an equal state, add leaves it in
                                    // place, so a group never replaces an earlier state for the
                                    // same light.
                                    entityId = id + "@" + light.bridgeMac;
                                    CustomConfigState customConfigState = new CustomConfigState(entityId, customColorConfig, brightness, ct);
                                    stateSet.add(customConfigState);
                                }
                            }
                        }
                    }
                    // A HashSet keeps no order, so the per-mood list order is not tied to the
                    // order of keys in the JSON.
                    ArrayList<CustomConfigState> perRoomList = new ArrayList<CustomConfigState>(stateSet);
                    // Mood keys are lowercased, so keys differing only in case share one entry and
                    // the one processed last replaces the earlier one.
                    map.put(moodMap.toLowerCase(), perRoomList);
                }
                customColorSettings = new CustomColorSettings(map);
            }
            catch (JSONException err){
                Log2.error(err.toString());
            }
        }
        return customColorSettings;
    }

    /**
     * Concatenates the room's lights from each paired bridge in list order; a room present on two
     * bridges yields lights from both, and an empty bridge list gives an empty result.
     */
    public  ArrayList<ProfileLight> getLights(String groupName) {
        final ArrayList<ProfileLight> groupLights = new ArrayList<ProfileLight>();
        for (ProfileBridge bridge : pairedBridges) {
            List<ProfileLight> lightsListGroup = bridge.getLightsForRoom(groupName);
            groupLights.addAll(lightsListGroup);
        }
        return groupLights;
    }
}
