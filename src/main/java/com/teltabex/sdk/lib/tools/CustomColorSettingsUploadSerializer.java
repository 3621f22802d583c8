/*
 * Writes CustomColorSettings to JSON in the same shape as CustomColorSettingsSerializer: mood key
 * to entity ids, each with color, brightness and ct, plus general_brightness set to 1. The color
 * channels come from getRedMax1, getGreenMax1 and getBlueMax1 rather than getRed and the like.
 * Nothing is logged, and a null or empty map gives an empty object.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evtetia.lib.CustomColorConfig;
import com.evtetia.lib.CustomColorSettings;
import com.evtetia.lib.CustomConfigState;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Converts mood map object to JSON
 */
public class CustomColorSettingsUploadSerializer implements JsonSerializer<CustomColorSettings> {

    public CustomColorSettingsUploadSerializer() {

    }

    @Override
    public JsonElement serialize(CustomColorSettings src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();
        JsonObject moodObject;
        HashMap<String, ArrayList<CustomConfigState>> customConfigStateHashMap = new HashMap<>();
        customConfigStateHashMap = src.getConfigHashMap();

        if(customConfigStateHashMap != null && customConfigStateHashMap.size() > 0){
            //Get all mapped values
            Set set = customConfigStateHashMap.entrySet();
            if(set != null && customConfigStateHashMap.size() > 0) {
                // Typed entries let the key and list be read here without casts.
                for (Map.Entry<String, ArrayList<CustomConfigState>> entry : customConfigStateHashMap.entrySet()) {
                    moodObject = new JsonObject();
                    ArrayList<CustomConfigState> list = entry.getValue();
                    // Moods with a null or empty list are left out of the output.
                    if(list != null && list.size() > 0) {
                        for(CustomConfigState customConfigState : list) {
                            JsonObject lightState = new JsonObject();
                            JsonObject rgbObject;
                            CustomColorConfig customColorConfig = customConfigState.getAttributedColorConfig();
                            rgbObject = new JsonObject();
                            rgbObject.addProperty(ConstantsLib.RED, customColorConfig.getRedMax1());
                            rgbObject.addProperty(ConstantsLib.GREEN, customColorConfig.getGreenMax1());
                            rgbObject.addProperty(ConstantsLib.BLUE, customColorConfig.getBlueMax1());
                            lightState.add(ConstantsLib.COLOR, rgbObject);
                            lightState.addProperty(ConstantsLib.BRIGHTNESS, customConfigState.getBrightness());
                            lightState.addProperty(ConstantsLib.CT, customConfigState.getCT());
                            // A second state with the same entity id replaces the first in
                            // moodObject.
                            moodObject.add(customConfigState.getEntityId(), lightState);
                            // Written again for each state with the same value, leaving a single
                            // general_brightness member.
                            moodObject.addProperty(ConstantsLib.GENERAL_BRIGHTNESS, 1);
                        }
                        root.add(entry.getKey(), moodObject);
                    }
                }
            }
        }else{
            return new JsonObject();
        }
        return root;
    }
}
