// Stand-in for the Philips Hue Java SDK: a bridge's resource cache, filled by PHBridge from the bridge's full state
// (GET /api/<u>) on connect, on every heartbeat and after each call that adds or removes a resource. Getters return
// copies, so callers may iterate while the cache is refreshed.
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PHBridgeResourcesCache {
    private final PHBridgeConfiguration configuration = new PHBridgeConfiguration();
    // Light objects are kept across refreshes (callers hold them) and updated in place.
    private final Map<String, PHLight> lights = new LinkedHashMap<>();
    private List<PHGroup> groups = new ArrayList<>();
    private List<PHScene> scenes = new ArrayList<>();
    private List<PHSchedule> schedules = new ArrayList<>();

    PHBridgeResourcesCache() {
    }

    public PHBridgeConfiguration getBridgeConfiguration() {
        return configuration;
    }

    public synchronized List<PHLight> getAllLights() {
        return new ArrayList<>(lights.values());
    }

    public synchronized List<PHGroup> getAllGroups() {
        return new ArrayList<>(groups);
    }

    public synchronized List<PHScene> getAllScenes() {
        return new ArrayList<>(scenes);
    }

    /** Schedules at a date or time of day: with recurring true those with days set, with false the one-time ones. */
    public synchronized List<PHSchedule> getAllSchedules(boolean recurring) {
        return select(false, recurring);
    }

    /** Timers (a time span from their start): with recurring true the repeating ones, with false the one-time ones. */
    public synchronized List<PHSchedule> getAllTimers(boolean recurring) {
        return select(true, recurring);
    }

    private ArrayList<PHSchedule> select(boolean timers, boolean recurring) {
        ArrayList<PHSchedule> out = new ArrayList<>();
        for (PHSchedule s : schedules) {
            if (s.isTimer() == timers && (s.getRecurringDays() != 0) == recurring) out.add(s);
        }
        return out;
    }

    synchronized PHLight light(String id) {
        return lights.get(id);
    }

    synchronized PHScene scene(String id) {
        for (PHScene s : scenes) {
            if (s.getSceneIdentifier().equals(id)) return s;
        }
        return null;
    }

    synchronized PHSchedule schedule(String id) {
        for (PHSchedule s : schedules) {
            if (s.getIdentifier().equals(id)) return s;
        }
        return null;
    }

    synchronized PHSchedule scheduleNamed(String name) {
        for (PHSchedule s : schedules) {
            if (name.equals(s.getName())) return s;
        }
        return null;
    }

    synchronized void setLights(Map<String, PHLight> fresh) {
        lights.keySet().retainAll(fresh.keySet());
        for (Map.Entry<String, PHLight> e : fresh.entrySet()) {
            PHLight known = lights.get(e.getKey());
            if (known == null) {
                lights.put(e.getKey(), e.getValue());
            } else {
                known.setName(e.getValue().getName());
                known.setLightTypeValue(e.getValue().getLightType());
                known.setLastKnownLightState(e.getValue().getLastKnownLightState());
            }
        }
    }

    synchronized void setGroups(List<PHGroup> groups) {
        this.groups = groups;
    }

    synchronized void setScenes(List<PHScene> scenes) {
        this.scenes = scenes;
    }

    synchronized void setSchedules(List<PHSchedule> schedules) {
        this.schedules = schedules;
    }
}
