/*
 * Turns a Gson tree of per-room light settings into a DefaultColorSettings, as a map from each
 * lowercased room key to a list of DefaultConfigState. Each room object is re-read with org.json.
 * For each of its keys, one of two things happens. A plain key becomes one state with defaults
 * filled in. A key containing "group_" is expanded into one state per light that the paired
 * bridges report for the named room. Group states equal to a plain state are dropped, and the rest
 * are merged through a set. Any parse failure outside the guarded reads makes the whole call
 * return null.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.evtetia.lib.DefaultColorConfig;
import com.evtetia.lib.DefaultColorSettings;
import com.evtetia.lib.DefaultConfigState;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;

import app.logging.Log2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultColorSettingsDeserializer implements JsonDeserializer<DefaultColorSettings> {
    /**
     * Bridges searched by getLights when a group key is expanded; null means group keys expand to
     * no lights.
     */
    List<ProfileBridge> pairedBridges;

    public DefaultColorSettingsDeserializer (List<ProfileBridge> pairedBridges) {
        this.pairedBridges = pairedBridges;
    }
    /**
     * Returns null for null input or for any uncaught parse error, rather than throwing.
     */
    @Override
    public DefaultColorSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json != null) {
            try {
                // The Gson element is printed back to JSON text so that org.json can walk its
                // keys.
                String data = json.toString();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    Iterator<String> roomKeys = jsonObject.keys();

                    // Holds lowercased room key to merged state list, and becomes the
                    // DefaultColorSettings.
                    HashMap configData = new HashMap();
                    while (roomKeys.hasNext()) {
                        String currentKey = roomKeys.next();
                        // Plain-light states and group-expanded states are kept apart so that
                        // duplicates can be pruned after the room is read.
                        ArrayList configStateList = new ArrayList<DefaultConfigState>();
                        ArrayList configStateListGroups = new ArrayList<DefaultConfigState>();
                        JSONObject currentObject = jsonObject.getJSONObject(currentKey);
                        Iterator<String> statekeys = currentObject.keys();
                        HashSet<DefaultConfigState> configStateHashSet = new HashSet<DefaultConfigState>();
                        while (statekeys.hasNext()) {
                            String currentStateKey = statekeys.next();

                            if (currentStateKey.equalsIgnoreCase("general_brightness")) {
                                //Not a light state, so it is skipped.
                                continue;
                            }
                            // Every field of a plain light is optional: a failed read keeps its
                            // default, and the state is still added.
                            if (!currentStateKey.contains("group_")) {
                                DefaultColorConfig currentColorConfig = null;
                                float brightnessFloat = 1.0f;
                                try {
                                    double brightness = currentObject.getJSONObject(currentStateKey).getDouble("brightness");
                                    brightnessFloat = (float) brightness;
                                } catch (Exception e) {
                                    //Missing brightness keeps the full value.
                                }

                                // Colour defaults to black; if a later component is missing,
                                // components already read are kept.
                                double floatRed = 0.0, floatGreen = 0.0, floatBlue = 0.0;
                                try {
                                    JSONObject color = currentObject.getJSONObject(currentStateKey).getJSONObject("color");
                                    floatRed = color.getDouble("red");
                                    floatGreen = color.getDouble("green");
                                    floatBlue = color.getDouble("blue");
                                    // Channels all at most 1 are taken as fractions and scaled to
                                    // 0–255, e.g. 0.5, 1, 0 gives 127.5, 255, 0; any channel above
                                    // 1 leaves all three as given.
                                    if (((float) floatRed <= 1) && ((float) floatGreen <= 1) && ((float) floatBlue <= 1)) {
                                        floatRed = floatRed * 255;
                                        floatBlue = floatBlue * 255;
                                        floatGreen = floatGreen * 255;
                                    }
                                } catch (Exception e) {

                                }

                                //Brightness given as a percentage is scaled down to a fraction
                                if (brightnessFloat > 1) {
                                    // For example, 80 becomes 0.8, while a value of exactly 1 is
                                    // kept as full brightness.
                                    brightnessFloat = brightnessFloat / 100;
                                }

                                // Colour temperature defaults to 153; if the int read fails, a
                                // double read is tried and truncated, e.g. 370.9 gives 370.
                                int ct = 153;
                                try {
                                    ct = currentObject.getJSONObject(currentStateKey).getInt("ct");
                                } catch (Exception e) {
                                    try {
                                        ct = (int) currentObject.getJSONObject(currentStateKey).getDouble("ct");
                                    } catch (Exception e1) {

                                    }
                                }


                                currentColorConfig = new DefaultColorConfig((float) floatRed, (float) floatGreen, (float) floatBlue);
                                configStateList.add(new DefaultConfigState(currentStateKey, currentColorConfig, brightnessFloat, ct));
                            }

                            // Unlike plain keys, brightness and color are required here; a missing
                            // one throws, which reaches the outer handler and makes the whole
                            // result null.
                            if (currentStateKey.contains("group_")) {		//Handle group configs by expanding them across the member lights

                                float currentGroupBrightness = (float) currentObject.getJSONObject(currentStateKey).getDouble("brightness");
                                double floatRed = 0.0, floatGreen = 0.0, floatBlue = 0.0;

                                JSONObject color = currentObject.getJSONObject(currentStateKey).getJSONObject("color");
                                floatRed = color.getDouble("red");
                                floatGreen = color.getDouble("green");
                                floatBlue = color.getDouble("blue");
                                if ((floatRed <= 1) && (floatGreen <= 1) && (floatBlue <=1)) {
                                    floatRed = floatRed * 255;
                                    floatBlue = floatBlue * 255;
                                    floatGreen = floatGreen * 255;
                                }

                                //Brightness given as a percentage is scaled down to a fraction
                                if (currentGroupBrightness > 1) {
                                    currentGroupBrightness = currentGroupBrightness / 100;
                                }


                                DefaultColorConfig currentColorConfig = new DefaultColorConfig((float) floatRed, (float) floatGreen, (float) floatBlue);
                                // The room name is the text after the first "group_", e.g.
                                // "group_Kitchen" gives "Kitchen". A key ending in "group_" gives
                                // an empty room name.
                                String roomName = currentStateKey.split("group_", 2)[1];
                                // Lights from every paired bridge are collected; an unknown room
                                // or no bridges gives an empty list, so the group adds nothing.
                                ArrayList<ProfileLight> lightsFromRoomName = getLights(roomName);

                                int ct = 153;
                                try {
                                    ct = currentObject.getJSONObject(currentStateKey).getInt("ct");
                                } catch (Exception e) {
                                    try {
                                        ct = (int) currentObject.getJSONObject(currentStateKey).getDouble("ct");
                                    } catch (Exception e1) {

                                    }
                                }
                                // Each member light is keyed as identifier@bridgeMac, so group
                                // states can collide with plain states that use the same id.
                                for (ProfileLight l : lightsFromRoomName) {
                                    String entityId = l.identifier + "@" + l.bridgeMac;
                                    configStateListGroups.add(new DefaultConfigState(entityId, currentColorConfig, currentGroupBrightness, ct));
                                }
                            }
                        }
                        // Pruning relies on DefaultConfigState equality, and remove drops only the
                        // first equal group entry per plain state.
                        if ((configStateList != null) && configStateList.size() > 0) {
                            for (DefaultConfigState config : (ArrayList<DefaultConfigState>) configStateList) {
                                if ((configStateListGroups != null) && configStateListGroups.size() > 0 && configStateListGroups.contains(config)) {
                                    //Drop group-derived states that duplicate an individual light state.
                                    configStateListGroups.remove(config);
                                }
                            }
                        }

                        // The set merge also removes remaining duplicates, but the resulting list
                        // order is not the input order.
                        configStateHashSet.addAll(configStateList);
                        configStateHashSet.addAll(configStateListGroups);
                        configStateList = new ArrayList<DefaultConfigState>(configStateHashSet);
                        // Room keys are lowercased, so two keys differing only in case overwrite
                        // each other, and the last one read wins.
                        configData.put(currentKey.toLowerCase(), configStateList);
                    }

                    return new DefaultColorSettings(configData);

                } catch (JSONException e) {
                    Log2.error(e.toString());
                }
            } catch (Exception e) {
                Log2.error(e.toString());
            }
        }

        return null;
    }

    /**
     * Concatenates each bridge's lights for the room in bridge order, without removing lights that
     * appear more than once.
     */
    public ArrayList<ProfileLight> getLights(String roomName) {
        ArrayList<ProfileLight> lights = new ArrayList<ProfileLight>();
        if (pairedBridges != null) {
            for (ProfileBridge bridge : pairedBridges) {
                lights.addAll(bridge.getLightsForRoom(roomName));
            }
        }

        return lights;
    }
}
