/*
 * Writes CustomColorSettings back to JSON: each mood key maps to an object whose members are
 * entity ids, each holding color with red, green and blue, plus brightness and ct, and
 * general_brightness fixed at 1. Colors come from getRed, getGreen and getBlue as stored, unlike
 * the upload serializer. A null or empty map yields an empty object.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evtetia.lib.CustomColorConfig;
import com.evtetia.lib.CustomColorSettings;
import com.evtetia.lib.CustomConfigState;

import app.logging.Log2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Converts mood map object to JSON
 */
public class CustomColorSettingsSerializer implements JsonSerializer<CustomColorSettings> {

    public CustomColorSettingsSerializer() {

    }

    @Override
    public JsonElement serialize(CustomColorSettings src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();
        JsonObject moodObject;
        HashMap<String, ArrayList<CustomConfigState>> customConfigStateHashMap = new HashMap<>();
        // The fresh map is replaced at once by the settings' own map, which is read, not copied.
        customConfigStateHashMap = src.getConfigHashMap();

        if(customConfigStateHashMap != null && customConfigStateHashMap.size() > 0){
            //Get all mapped values
            Set set = customConfigStateHashMap.entrySet();
            if(set != null && customConfigStateHashMap.size() > 0) {
                for (Map.Entry entry : customConfigStateHashMap.entrySet()) {
                    moodObject = new JsonObject();
                    ArrayList<CustomConfigState> list = (ArrayList<CustomConfigState>) entry.getValue();
                    // Moods whose list is null or empty get no key at all in the output.
                    if(list != null && list.size() > 0) {
                        for(CustomConfigState customConfigState : list) {
                            JsonObject lightState = new JsonObject();
                            JsonObject rgbObject;
                            CustomColorConfig customColorConfig = customConfigState.getAttributedColorConfig();
                            rgbObject = new JsonObject();
                            rgbObject.addProperty(ConstantsLib.RED, customColorConfig.getRed());
                            rgbObject.addProperty(ConstantsLib.GREEN, customColorConfig.getGreen());
                            rgbObject.addProperty(ConstantsLib.BLUE, customColorConfig.getBlue());
                            lightState.add(ConstantsLib.COLOR, rgbObject);
                            lightState.addProperty(ConstantsLib.BRIGHTNESS, customConfigState.getBrightness());
                            lightState.addProperty(ConstantsLib.CT, customConfigState.getCT());
                            // Each state is logged at error level with its mood key and color
                            // values.
                            Log2.error("MOOD SERIALIZER" + entry.getKey() + " R: " + customColorConfig.getRed() + " G: " + customColorConfig.getGreen() + " B: " + customColorConfig.getBlue());
                            // JsonObject keeps one member per name, so two states with the same
                            // entity id leave only the later one.
                            moodObject.add(customConfigState.getEntityId(), lightState);
                            // Re-added for each state with the same value 1, so the mood object
                            // ends up holding it once.
                            moodObject.addProperty(ConstantsLib.GENERAL_BRIGHTNESS, 1);
                        }
                        root.add((String) entry.getKey(), moodObject);
                    }
                }
            }
        }else{
            return new JsonObject();
        }
        return root;
    }
}
