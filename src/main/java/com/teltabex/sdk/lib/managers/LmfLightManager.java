/*
 * Caches lights by lowercased identifier and notifies three listener kinds: cache listeners get
 * the id and light for each change, single listeners are looked up per id, and setup listeners
 * receive the full set when lights are added or dropped. putLightsForBridge syncs one bridge: its
 * lights absent from the update are dropped, known ones get the new state copied only when it
 * differs, and unknown ones are inserted. setLightsForBridge performs only the update and insert
 * steps. getLightByIdentifier additionally requires a Hue light's bulb to be reachable in the Hue
 * resource cache.
 */
package com.teltabex.sdk.lib.managers;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.phHue.LmfHueLight;
import com.philips.lighting.model.PHLight;

import app.logging.Log2;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LmfLightManager {
	
	public static final String TAG = "LmfLightManager";
	
	private static LmfLightManager instance;
	
	public static LmfLightManager getInstance(){
		if(instance == null){
			instance = new LmfLightManager();
		}
		return instance;
	}
	
	/**
	 * Keys are lowercased identifiers, while the stored lights keep their identifiers in original
	 * case.
	 */
	private Map<String,LmfLight> lights = new HashMap<String,LmfLight>();
	
	public static interface CacheListener{
		public void lightChanged(String identifier, LmfLight light);
	}
	
		
	public static interface SetupListener{
		public void lightChanged(Set<LmfLight> lights);
	}
	
	public static interface SingleCacheListener{
		public void lightChanged(LmfLight light);
	}
	
	
	
	/**
	 * Keyed by identifier exactly as later passed to notifyCacheChanged, without lowercasing.
	 */
	private Map<String,Set<SingleCacheListener>> singleCacheListenerSets;
	private Set<CacheListener> cacheListeners;
	private Set<SetupListener> setupListeners;	
	
	public LmfLightManager(){
		singleCacheListenerSets = new HashMap<String,Set<SingleCacheListener>>();
		cacheListeners = new HashSet<CacheListener>();
		setupListeners = new HashSet<SetupListener>();
		
	
	}
	
	/**
	 * Dropping relies on LmfLight equals and hashCode: a bridge light that equals no update entry
	 * is removed. Setup listeners fire once at the end if any light was dropped or added; cache
	 * listeners fire for each added or changed light.
	 */
	public void putLightsForBridge(LmfBridge uniq, Collection<LmfLight> update){
		
		
		
		// get existing for this bridge
		Set<LmfLight> existing = getLightsForBridge(uniq);
		for(LmfLight next: update){
			if(existing.contains(next)){
				existing.remove(next);
			}
		}
		
		boolean notifySetup = false;
		if(existing.size() > 0){
			for(LmfLight next : existing){
				// Dropped lights trigger no cache listener, only the final setup notification.
				lights.remove(next.getIdentifier().toLowerCase());
			}

			notifySetup = true;
		}
		
		
		
		for(LmfLight next: update){
			String identifier = next.getIdentifier();
			if(lights.containsKey(identifier.toLowerCase())){
				
				LmfLight existingLight = lights.get(identifier.toLowerCase());
				
				// check if there is change of state
				if(!existingLight.getLightState().equals(next.getLightState())){
					// The cached object is kept and mutated, so anyone holding it sees the new
					// state; the incoming object is discarded.
					existingLight.setLightState(next.getLightState());
					// notify cache listeners
					notifyCacheChanged(identifier);
				}
				
				existingLight.getLightState();
			}else{
				lights.put(identifier.toLowerCase(), next);
				notifyCacheChanged(identifier);
				notifySetup = true;
			}
			
		}
		
		if(notifySetup){
			notifySetupChanged();
		}
	}
	
	/**
	 * A new set is built on every call, so listeners cannot alter the cache's map through it; an
	 * exception from one listener is logged and the rest still run.
	 */
	public void notifySetupChanged(){
		Set<LmfLight> forUs = new HashSet<LmfLight>();
		
		for(String identifier: lights.keySet()){
			forUs.add(lights.get(identifier));
		}
		
		for(SetupListener next: setupListeners){
			try {
				next.lightChanged(forUs);
			} catch (Exception e) {
				Log2.error("Caught exception while trying to trigger callback on SetupListener "+e.toString());
			}
		}
	}
	
	/**
	 * Cache listeners get the lowercased lookup, but single listeners are found by identifier as
	 * given, so ones registered under different case are not called.
	 */
	public void notifyCacheChanged(String identifier){

		for(CacheListener next: cacheListeners){
			try {
				next.lightChanged(identifier, lights.get(identifier.toLowerCase()));
			} catch (Exception e) {
				Log2.error("Caught exception while trying to trigger callback:"+e.toString());
			}
		}
		
		Set<SingleCacheListener> set = singleCacheListenerSets.get(identifier);
		if(set != null){
			for(SingleCacheListener next: set){
				try{
					next.lightChanged(lights.get(identifier.toLowerCase()));
				}catch(Exception e){
					Log2.error("Caught exception while trying to trigger callback (2): "+e.toString());
				}
			}
		}
		
	}
	
	
	/**
	 * The exact-case lookup can only hit when identifier is already lowercase, because stored keys
	 * are lowercased; the second lookup covers other cases.
	 */
	public LmfLight getLightByIdentifier(String identifier){
		
		
		
		LmfLight light = lights.get(identifier);
		
		if(light == null){
			light = lights.get(identifier.toLowerCase());
		}
		
		if(light instanceof LmfHueLight){
			LmfHueLight hue = (LmfHueLight) light;
			
			// a Hue light is only returned when its bulb is known and reachable
			for(PHLight pHLight : hue.bridge.getBridge().getResourceCache().getAllLights()){
				
				// A Hue light is returned only if some bulb in its bridge's cache matches its bulb
				// id ignoring case and was last known reachable; otherwise null.
				if(pHLight.getIdentifier().equalsIgnoreCase(light.getBulbIdentifier())
						&& pHLight.getLastKnownLightState().isReachable()){
					return light;
				}
			}
			return null;
		}
		
		return light;
	}
	
	public Set<LmfLight> getLightsForBridge(LmfBridge uniq){

		Set<LmfLight> rtn = new HashSet<LmfLight>();
		for(LmfLight light: getAllLights()){
			// Bridges are matched by MAC address ignoring case, over the snapshot from
			// getAllLights.
			if(light.getBridgeMacAddress().equalsIgnoreCase(uniq.getMacAddress())){
				rtn.add(light);
			}
		}

		return rtn;
	}
	
	public Set<LmfLight> getAllLights(){
		Set<LmfLight> rtn = new HashSet<LmfLight>();
		
		try{
			// Iterates a copy of the map; if anything throws, the error is logged and the possibly
			// empty or partial set is returned.
			Map<String,LmfLight> cloneOfLights = new HashMap<String,LmfLight>(lights);
		
			for(Map.Entry<String,LmfLight> entry : cloneOfLights.entrySet()){
			
				rtn.add(cloneOfLights.get(entry.getKey()));
			}
		}catch(Exception e){
			Log2.error(e.toString());
		}
	
		return rtn;
	}

	/**
	 * Unlike reset, this notifies setup listeners, passing an empty set.
	 */
	public void clearLights(){
		lights.clear();
		notifySetupChanged();
	}
	
	/**
	 * Unlike putLightsForBridge, lights missing from the update stay cached and setup listeners
	 * are never notified.
	 */
	public void setLightsForBridge(LmfBridge uniq, Collection<LmfLight> update){
		for(LmfLight next: update){
			String identifier = next.getIdentifier();
			if(lights.containsKey(identifier.toLowerCase())){
				
				LmfLight existingLight = lights.get(identifier.toLowerCase());
				
				// check if there is change of state
				if(!existingLight.getLightState().equals(next.getLightState())){
					existingLight.setLightState(next.getLightState());
					// notify cache listeners
					notifyCacheChanged(identifier);
				}
				
				existingLight.getLightState();
			}else{
				lights.put(identifier.toLowerCase(), next);
				notifyCacheChanged(identifier);
			}
			
		}
		
	}

	/**
	 * Clears the cache without notifying any listener.
	 */
	public void reset() {
		lights.clear();
	}
}
