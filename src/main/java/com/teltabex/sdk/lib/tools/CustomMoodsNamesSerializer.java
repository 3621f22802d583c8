/*
 * Writes a CustomMoodsNames map as a flat JSON object, with one string property per mood id.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evtetia.lib.CustomMoodsNames;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts mood map object to JSON
 */
public class CustomMoodsNamesSerializer implements JsonSerializer<CustomMoodsNames> {

    public CustomMoodsNamesSerializer() {

    }

    @Override
    public JsonElement serialize(CustomMoodsNames src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();
        HashMap<String, String> customNameHashMap = new HashMap<>();
        customNameHashMap = src.getCustomMoodsNamesHashMap();
        // A null or empty map gives an empty object; both branches return the same root, which is
        // filled only in the first.
        if(customNameHashMap != null && customNameHashMap.size() != 0){
            for (Map.Entry<String, String> entry : customNameHashMap.entrySet()) {
                // Keys are written as stored, so ids lowercased on reading stay lowercased.
                root.addProperty(entry.getKey(),entry.getValue());
            }
            return root;
        }else{
            return root;
        }
    }
}
