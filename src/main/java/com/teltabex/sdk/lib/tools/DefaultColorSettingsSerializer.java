/*
 * Writes a DefaultColorSettings back to JSON with one object per room key. Each state becomes an
 * entry under its entity id holding a color object with red, green and blue, a brightness and a
 * ct. Each room that has states also gets a general_brightness of 1. Values are written as stored,
 * so group states come out as individual light entries. A null or empty map yields an empty
 * object.
 */
package com.teltabex.sdk.lib.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evtetia.lib.DefaultColorConfig;
import com.evtetia.lib.DefaultColorSettings;
import com.evtetia.lib.DefaultConfigState;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DefaultColorSettingsSerializer  implements JsonSerializer<DefaultColorSettings>{
    @Override
    public JsonElement serialize(DefaultColorSettings src, Type typeOfT, JsonSerializationContext context) {
    	JsonObject gsonObj = new JsonObject();
        
		HashMap<String, JsonObject> resultObjMap = new HashMap<String, JsonObject>();
		HashMap<String, ArrayList<DefaultConfigState>> configArrayHashMap = src.getConfigHashMap();
		    		
		// Both branches return the same object; it stays empty when there are no rooms.
		if ((configArrayHashMap != null) && (configArrayHashMap.size() != 0)) {
			for (Map.Entry<String, ArrayList<DefaultConfigState>> configStateArray : configArrayHashMap.entrySet()) {
				JsonObject roomObjOfStates = new JsonObject();
				for (DefaultConfigState configState : configStateArray.getValue()) {
					JsonObject currentState = new JsonObject();
					
					JsonObject currentConfig = new JsonObject();
					DefaultColorConfig attributedColorConfig = configState.getAttributedColorConfig();
					currentConfig.addProperty("red", attributedColorConfig.getRed());
					currentConfig.addProperty("green", attributedColorConfig.getGreen());
					currentConfig.addProperty("blue", attributedColorConfig.getBlue());
					
					currentState.add("color", currentConfig);
					currentState.addProperty("brightness", configState.getBrightness());
					currentState.addProperty("ct",configState.getCT());
					
					roomObjOfStates.add(configState.getEntityId(), currentState);
					// Re-adding on each pass overwrites the same key, so it appears once; a room
					// with an empty list gets no general_brightness.
					roomObjOfStates.addProperty("general_brightness", 1);
				}
				// Room keys are written as stored, which after deserialization are lowercased.
				gsonObj.add(configStateArray.getKey(), roomObjOfStates);
			}
			return gsonObj;
		}
		else {
			return gsonObj;
		}
    }
}
