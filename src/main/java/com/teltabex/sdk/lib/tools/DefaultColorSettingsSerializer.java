package com.teltabex.sdk.lib.tools;

import com.google.gson.l;
import com.google.gson.o;
import com.google.gson.r;
import com.google.gson.s;
import com.evtetia.lib.DefaultColorConfig;
import com.evtetia.lib.DefaultColorSettings;
import com.evtetia.lib.DefaultConfigState;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes each room as entity id → color, brightness, ct. Colours are written as stored, and
 * general_brightness is always 1.
 */
public class DefaultColorSettingsSerializer  implements s<DefaultColorSettings>{
    @Override
    public l serialize(DefaultColorSettings src, Type typeOfT, r context) {
    	o gsonObj = new o();
        
		HashMap<String, o> resultObjMap = new HashMap<String, o>();
		HashMap<String, ArrayList<DefaultConfigState>> configArrayHashMap = src.getConfigHashMap();
		    		
		// A null or empty map gives the same empty result as the else branch.
		if ((configArrayHashMap != null) && (configArrayHashMap.size() != 0)) {
			for (Map.Entry<String, ArrayList<DefaultConfigState>> configStateArray : configArrayHashMap.entrySet()) {
				o roomObjOfStates = new o();
				for (DefaultConfigState configState : configStateArray.getValue()) {
					o currentState = new o();
					
					o currentConfig = new o();
					DefaultColorConfig attributedColorConfig = configState.getAttributedColorConfig();
					currentConfig.a("red", attributedColorConfig.getRed());
					currentConfig.a("green", attributedColorConfig.getGreen());
					currentConfig.a("blue", attributedColorConfig.getBlue());
					
					currentState.a("color", currentConfig);
					currentState.a("brightness", configState.getBrightness());
					currentState.a("ct",configState.getCT());
					
					roomObjOfStates.a(configState.getEntityId(), currentState);
					// This runs once per state, so a room with an empty list carries no
					// general_brightness entry. The deserializer skips the key on read.
					roomObjOfStates.a("general_brightness", 1);
				}
				gsonObj.a(configStateArray.getKey(), roomObjOfStates);
			}
			return gsonObj;
		}
		else {
			return gsonObj;
		}
    }
}
