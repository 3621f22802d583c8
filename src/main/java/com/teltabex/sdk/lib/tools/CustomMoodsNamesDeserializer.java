/*
 * Turns a JSON object of mood id to display name into a CustomMoodsNames, parsing the Gson
 * element's text again with org.json and lowercasing each id.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.evtetia.lib.CustomMoodsNames;

import app.logging.Log2;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts json to mood map object
 */
public class CustomMoodsNamesDeserializer implements JsonDeserializer<CustomMoodsNames> {

    public CustomMoodsNamesDeserializer() {

    }

    @Override
    public CustomMoodsNames deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String customMoodsNames = json.toString();
        // A JSONException while parsing or reading a name is logged and null is returned instead
        // of a partial map.
        try {
            JSONObject json2 = new JSONObject(customMoodsNames);
            Iterator<?> moodMaps = json2.keys();
            HashMap<String, String> map = new HashMap<String, String>();
            while (moodMaps.hasNext()) {
                String nameMoodID = (String) moodMaps.next();
                String name = (String) json2.getString(nameMoodID);
                // Ids differing only in case collapse into one lowercased key, and the one
                // processed last keeps its name.
                map.put(nameMoodID.toLowerCase(), name);
            }
            CustomMoodsNames customMoodsName = new CustomMoodsNames(map);
            return customMoodsName;
        }catch (JSONException err){
            Log2.error(err.toString());
        }
        return null;
    }
}
