// Stand-in for the Philips Hue Java SDK: one connected bridge. Each call sends the bridge's REST request from this
// bridge's request thread (one at a time, in call order) and then calls its listener once from a callback thread,
// never from the caller's thread or looper: onSuccess, or onError(bridge error type, description) (46 when the bridge
// did not answer). Calls that add, change or remove resources refresh the resource cache before the listener hears.
package com.philips.lighting.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.philips.lighting.hue.listener.PHBridgeConfigurationListener;
import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.listener.PHResultListener;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.listener.PHScheduleListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHttp;
import com.philips.lighting.hue.sdk.exception.PHHueInvalidAPIException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PHBridge {
    /** Error code given when the bridge did not answer or its reply could not be read. */
    public static final int NO_RESPONSE = 46;

    private static final ExecutorService CALLBACKS = Executors.newCachedThreadPool(daemon("PHBridge-callback"));

    private final String ipAddress;
    private final String username;
    private final PHBridgeResourcesCache cache = new PHBridgeResourcesCache();
    private final ThreadPoolExecutor requests;

    /** A bridge at the access point's address, used with the access point's username (API token). */
    public PHBridge(PHAccessPoint accessPoint) {
        this.ipAddress = accessPoint.getIpAddress();
        this.username = accessPoint.getUsername();
        cache.getBridgeConfiguration().setUsername(username);
        requests = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), daemon("PHBridge-" + ipAddress));
        requests.allowCoreThreadTimeOut(true);
    }

    public PHBridgeResourcesCache getResourceCache() {
        return cache;
    }

    /**
     * Reads the bridge's full state into the resource cache, in turn with the calls. Returns 0, or the bridge's error
     * type when it refused (1: the username is not on its whitelist); throws when the bridge did not answer.
     */
    public int refreshCache() throws IOException {
        try {
            return requests.submit(new Callable<Integer>() {
                public Integer call() throws IOException {
                    return fetch();
                }
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new IOException(e.getCause());
        }
    }

    // ---- lights and groups

    // Request bodies are made when a call is made: callers reuse and change their objects right after.

    public void updateLightState(final String lightId, PHLightState state, final PHLightListener listener) {
        final PHLightState sent = new PHLightState();
        copy(state, sent);
        requests.execute(new Runnable() {
            public void run() {
                Reply r = send("PUT", "/lights/" + lightId + "/state", stateJson(sent));
                if (r.errorType == 0) applyToCachedLight(lightId, sent);
                deliver(listener, r);
            }
        });
    }

    public void setLightStateForGroup(final String groupId, PHLightState state, final PHGroupListener listener) {
        final JsonObject body = stateJson(state);
        requests.execute(new Runnable() {
            public void run() {
                Reply r = send("PUT", "/groups/" + groupId + "/action", body);
                deliver(listener, refreshAfter(r));
            }
        });
    }

    public void createGroup(final PHGroup group, final PHGroupListener listener) {
        final JsonObject body = groupJson(group);
        body.addProperty("type", "LightGroup");
        requests.execute(new Runnable() {
            public void run() {
                final Reply r = refreshAfter(send("POST", "/groups", body));
                if (r.errorType == 0 && r.success.containsKey("id")) group.setIdentifier(r.success.get("id"));
                if (listener == null) return;
                CALLBACKS.execute(new Runnable() {
                    public void run() {
                        if (r.errorType != 0) {
                            listener.onError(r.errorType, r.errorText);
                        } else {
                            listener.onCreated(group);
                            listener.onSuccess();
                        }
                    }
                });
            }
        });
    }

    public void updateGroup(PHGroup group, final PHGroupListener listener) {
        final String path = "/groups/" + group.getIdentifier();
        final JsonObject body = groupJson(group);
        requests.execute(new Runnable() {
            public void run() {
                deliver(listener, refreshAfter(send("PUT", path, body)));
            }
        });
    }

    public void deleteGroup(final String groupId, final PHGroupListener listener) {
        requests.execute(new Runnable() {
            public void run() {
                deliver(listener, refreshAfter(send("DELETE", "/groups/" + groupId, null)));
            }
        });
    }

    // ---- scenes

    /**
     * Creates a scene of the scene's lights with their current states. The listener hears onStateUpdate({"id": new
     * scene id}) and then onSuccess, or onError; this call returns only after the listener has been called.
     */
    public void saveSceneWithCurrentLightStates(final PHScene scene, final PHSceneListener listener) {
        final CountDownLatch done = new CountDownLatch(1);
        final JsonObject body = new JsonObject();
        body.addProperty("name", scene.getName());
        body.add("lights", ids(scene.getLightIdentifiers()));
        body.addProperty("recycle", false);
        if (scene.getTransitionTime() != null) body.addProperty("transitiontime", scene.getTransitionTime());
        requests.execute(new Runnable() {
            public void run() {
                final Reply r = refreshAfter(send("POST", "/scenes", body));
                if (r.errorType == 0 && r.success.containsKey("id")) scene.setSceneIdentifier(r.success.get("id"));
                CALLBACKS.execute(new Runnable() {
                    public void run() {
                        try {
                            if (listener == null) return;
                            if (r.errorType != 0) {
                                listener.onError(r.errorType, r.errorText);
                            } else {
                                listener.onStateUpdate(r.success, new ArrayList<PHHueError>());
                                listener.onSuccess();
                            }
                        } finally {
                            done.countDown();
                        }
                    }
                });
            }
        });
        // This stub waits here until the scene listener has run, unlike the Hue SDK, which returns
        // at once and reports the result through the listener later.
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void activateScene(final String sceneId, final String groupId, final PHSceneListener listener) {
        requests.execute(new Runnable() {
            public void run() {
                JsonObject body = new JsonObject();
                body.addProperty("scene", sceneId);
                deliver(listener, refreshAfter(send("PUT", "/groups/" + groupId + "/action", body)));
            }
        });
    }

    public void saveLightState(PHLightState state, final String lightId, final String sceneId, final PHSceneListener listener) {
        final JsonObject body = stateJson(state);
        requests.execute(new Runnable() {
            public void run() {
                deliver(listener, refreshAfter(send("PUT", "/scenes/" + sceneId + "/lightstates/" + lightId, body)));
            }
        });
    }

    public void deleteScene(final String sceneId, final PHSceneListener listener) {
        if (sceneId == null || sceneId.isEmpty()) throw new PHHueInvalidAPIException("no scene identifier");
        requests.execute(new Runnable() {
            public void run() {
                deliver(listener, refreshAfter(send("DELETE", "/scenes/" + sceneId, null)));
            }
        });
    }

    // ---- schedules

    /**
     * Writes the schedule over the bridge schedule whose identifier, or else whose name, equals the schedule's
     * identifier; with none, creates it (the schedule then takes the bridge's identifier, and the listener hears
     * onCreated before onSuccess).
     */
    public void updateSchedule(final PHSchedule schedule, final PHScheduleListener listener) {
        final JsonObject body = scheduleJson(schedule);
        final String id = schedule.getIdentifier();
        requests.execute(new Runnable() {
            public void run() {
                PHSchedule existing = id == null ? null : cache.schedule(id);
                if (existing == null && id != null) existing = cache.scheduleNamed(id);
                Reply r = null;
                if (existing != null) {
                    r = send("PUT", "/schedules/" + existing.getIdentifier(), body);
                    if (r.errorType == 0) schedule.setIdentifier(existing.getIdentifier());
                }
                final boolean created = existing == null || r.errorType == 3;
                if (created) {
                    r = send("POST", "/schedules", body);
                    if (r.errorType == 0 && r.success.containsKey("id")) schedule.setIdentifier(r.success.get("id"));
                }
                final Reply reply = refreshAfter(r);
                if (listener == null) return;
                CALLBACKS.execute(new Runnable() {
                    public void run() {
                        if (reply.errorType != 0) {
                            listener.onError(reply.errorType, reply.errorText);
                            return;
                        }
                        if (created) listener.onCreated(schedule);
                        listener.onSuccess();
                    }
                });
            }
        });
    }

    public void removeSchedule(final String scheduleId, final PHScheduleListener listener) {
        requests.execute(new Runnable() {
            public void run() {
                deliver(listener, refreshAfter(send("DELETE", "/schedules/" + scheduleId, null)));
            }
        });
    }

    // ---- configuration

    /** Sends the configuration's update requests: a check for updates, and the install when its state is INSTALLING_UPDATES. */
    public void updateBridgeConfigurations(final PHBridgeConfiguration configuration, final PHBridgeConfigurationListener listener) {
        // read now: a cache refresh may replace the status before the request goes out
        final JsonObject swupdate = new JsonObject();
        if (configuration.isCheckForUpdate()) swupdate.addProperty("checkforupdate", true);
        if (configuration.getSoftwareStatus() != null
                && configuration.getSoftwareStatus().getState() == PHSoftwareUpdateStatus.PHStateType.INSTALLING_UPDATES) {
            swupdate.addProperty("updatestate", PHSoftwareUpdateStatus.PHStateType.INSTALLING_UPDATES.ordinal());
        }
        requests.execute(new Runnable() {
            public void run() {
                JsonObject body = new JsonObject();
                body.add("swupdate", swupdate);
                Reply r = send("PUT", "/config", body);
                if (r.errorType == 0) configuration.setCheckForUpdate(false);
                deliver(listener, refreshAfter(r));
            }
        });
    }

    // ---- requests and replies

    private static final class Reply {
        int errorType;
        String errorText;
        final Map<String, String> success = new LinkedHashMap<>();
    }

    // Sends method /api/<username><path>; a reply array with an error gives its first error.
    private Reply send(String method, String path, JsonElement body) {
        Reply r = new Reply();
        try {
            JsonElement json = JsonParser.parseString(PHHttp.send(method, ipAddress, "/api/" + username + path,
                    body == null ? null : body.toString()));
            if (json.isJsonArray()) {
                for (JsonElement item : json.getAsJsonArray()) {
                    JsonObject o = item.getAsJsonObject();
                    if (o.has("error") && r.errorType == 0) {
                        JsonObject e = o.getAsJsonObject("error");
                        r.errorType = e.get("type").getAsInt();
                        r.errorText = e.has("description") ? e.get("description").getAsString() : "error " + r.errorType;
                    } else if (o.has("success") && o.get("success").isJsonObject()) {
                        for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("success").entrySet()) {
                            JsonElement v = s.getValue();
                            r.success.put(s.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            r.errorType = NO_RESPONSE;
            r.errorText = "bridge " + ipAddress + " did not answer: " + e.getMessage();
        } catch (RuntimeException e) {
            r.errorType = NO_RESPONSE;
            r.errorText = "unreadable reply from bridge " + ipAddress + ": " + e;
        }
        return r;
    }

    private Reply refreshAfter(Reply r) {
        if (r.errorType != NO_RESPONSE) {
            try {
                fetch();
            } catch (IOException ignored) {
                // the heartbeat will report a bridge that stopped answering
            }
        }
        return r;
    }

    private static void deliver(final PHResultListener listener, final Reply r) {
        if (listener == null) return;
        CALLBACKS.execute(new Runnable() {
            public void run() {
                if (r.errorType != 0) listener.onError(r.errorType, r.errorText);
                else listener.onSuccess();
            }
        });
    }

    // ---- the resource cache

    private int fetch() throws IOException {
        JsonElement json;
        try {
            json = JsonParser.parseString(PHHttp.send("GET", ipAddress, "/api/" + username, null));
        } catch (JsonParseException e) {
            throw new IOException("unreadable reply from bridge " + ipAddress, e);
        }
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.size() > 0 && a.get(0).getAsJsonObject().has("error")) {
                return a.get(0).getAsJsonObject().getAsJsonObject("error").get("type").getAsInt();
            }
            throw new IOException("unexpected reply from bridge " + ipAddress);
        }
        try {
            JsonObject all = json.getAsJsonObject();
            readConfig(object(all, "config"));
            readLights(object(all, "lights"));
            readGroups(object(all, "groups"));
            readScenes(object(all, "scenes"));
            readSchedules(object(all, "schedules"));
        } catch (RuntimeException e) {
            throw new IOException("unreadable state from bridge " + ipAddress, e);
        }
        return 0;
    }

    private void readConfig(JsonObject config) {
        PHBridgeConfiguration c = cache.getBridgeConfiguration();
        c.setMacAddress(string(config, "mac"));
        c.setAPIVersion(string(config, "apiversion"));
        PHSoftwareUpdateStatus status = new PHSoftwareUpdateStatus();
        JsonObject sw = object(config, "swupdate");
        int state = sw.has("updatestate") ? sw.get("updatestate").getAsInt() : 0;
        PHSoftwareUpdateStatus.PHStateType[] states = PHSoftwareUpdateStatus.PHStateType.values();
        status.setState(state >= 0 && state < states.length ? states[state] : states[0]);
        c.setSoftwareStatus(status);
    }

    private void readLights(JsonObject lights) {
        Map<String, PHLight> fresh = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : lights.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            PHLight light = new PHLight();
            light.setIdentifier(e.getKey());
            light.setName(string(o, "name"));
            light.setLightType(string(o, "type"));
            light.setLastKnownLightState(stateFrom(object(o, "state")));
            fresh.put(e.getKey(), light);
        }
        cache.setLights(fresh);
    }

    private void readGroups(JsonObject groups) {
        List<PHGroup> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : groups.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            PHGroup g = new PHGroup(string(o, "name"), e.getKey());
            g.setLightIdentifiers(strings(o, "lights"));
            list.add(g);
        }
        cache.setGroups(list);
    }

    private void readScenes(JsonObject scenes) throws IOException {
        // Each scene's light states are read again every time: the app also changes them over plain HTTP, and
        // "lastupdated" counts only whole seconds.
        List<PHScene> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : scenes.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            PHScene s = new PHScene();
            s.setSceneIdentifier(e.getKey());
            s.setName(string(o, "name"));
            s.setLightIdentifiers(strings(o, "lights"));
            JsonObject detail = JsonParser.parseString(PHHttp.send("GET", ipAddress, "/api/" + username + "/scenes/" + e.getKey(), null))
                    .getAsJsonObject();
            HashMap<String, PHLightState> states = new HashMap<>();
            for (Map.Entry<String, JsonElement> ls : object(detail, "lightstates").entrySet()) {
                states.put(ls.getKey(), stateFrom(ls.getValue().getAsJsonObject()));
            }
            s.setLightStates(states);
            list.add(s);
        }
        cache.setScenes(list);
    }

    private void readSchedules(JsonObject schedules) {
        List<PHSchedule> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : schedules.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            PHSchedule s = new PHSchedule(string(o, "name"));
            s.setIdentifier(e.getKey());
            s.setDescription(string(o, "description"));
            s.setAutoDelete(o.has("autodelete") && o.get("autodelete").getAsBoolean());
            boolean local = o.has("localtime");
            s.setLocalTime(local);
            readTime(s, local ? string(o, "localtime") : string(o, "time"), local);
            JsonObject command = object(o, "command");
            String address = string(command, "address");
            if (address != null && address.contains("/groups/")) {
                String rest = address.substring(address.indexOf("/groups/") + "/groups/".length());
                s.setGroupIdentifier(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
            }
            JsonObject body = object(command, "body");
            if (body.has("scene")) s.setSceneIdentifier(body.get("scene").getAsString());
            else s.setLightState(stateFrom(body));
            list.add(s);
        }
        cache.setSchedules(list);
    }

    // Bridge times: "W<days>/T<hh:mm:ss>" on those days, "PT<hh:mm:ss>" a timer, "R[nn]/PT<hh:mm:ss>" a repeating
    // timer, otherwise a date "yyyy-MM-ddThh:mm:ss" (local time, or UTC under "time").
    private static void readTime(PHSchedule s, String time, boolean local) {
        if (time == null) return;
        try {
            if (time.startsWith("W")) {
                s.setRecurringDays(Integer.parseInt(time.substring(1, time.indexOf('/'))));
                s.setDate(todayAt(time.substring(time.indexOf("/T") + 2)));
            } else if (time.startsWith("PT") || time.startsWith("R")) {
                s.setTimer(true);
                if (time.startsWith("R")) s.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
                s.setDate(todayAt(time.substring(time.indexOf("PT") + 2)));
            } else {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                if (!local) f.setTimeZone(TimeZone.getTimeZone("UTC"));
                s.setDate(f.parse(time));
            }
        } catch (ParseException | RuntimeException e) {
            s.setDate(null);
        }
    }

    private static Date todayAt(String hms) throws ParseException {
        Calendar t = Calendar.getInstance();
        t.setTime(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(hms.length() > 8 ? hms.substring(0, 8) : hms));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, t.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private void applyToCachedLight(String lightId, PHLightState sent) {
        PHLight light = cache.light(lightId);
        if (light == null) return;
        PHLightState known = light.getLastKnownLightState();
        PHLightState next = new PHLightState();
        copy(known, next);
        copy(sent, next);
        if (sent.getHue() != null || sent.getSaturation() != null) next.setColorMode(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION);
        else if (sent.getCt() != null) next.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
        light.setLastKnownLightState(next);
    }

    private static void copy(PHLightState from, PHLightState to) {
        if (from == null) return;
        if (from.isOn() != null) to.setOn(from.isOn());
        if (from.getHue() != null) to.setHue(from.getHue());
        if (from.getSaturation() != null) to.setSaturation(from.getSaturation());
        if (from.getBrightness() != null) to.setBrightness(from.getBrightness());
        if (from.getCt() != null) to.setCt(from.getCt());
        if (from.isReachable() != null) to.setReachable(from.isReachable());
        if (from.getColorMode() != null) to.setColorMode(from.getColorMode());
    }

    // ---- JSON of the bridge API

    private JsonObject scheduleJson(PHSchedule s) {
        JsonObject body = new JsonObject();
        String group = s.getGroupIdentifier();
        if (s.getSceneIdentifier() != null) {
            body.addProperty("scene", s.getSceneIdentifier());
            if (group == null || group.isEmpty()) group = "0";
        } else {
            body = stateJson(s.getLightState() == null ? new PHLightState() : s.getLightState());
            if (group == null) group = "0";
        }
        JsonObject command = new JsonObject();
        command.addProperty("address", "/api/" + username + "/groups/" + group + "/action");
        command.addProperty("method", "PUT");
        command.add("body", body);

        JsonObject o = new JsonObject();
        o.addProperty("name", s.getName());
        if (s.getDescription() != null) o.addProperty("description", s.getDescription());
        o.add("command", command);
        Date date = s.getDate() == null ? new Date() : s.getDate();
        SimpleDateFormat f;
        if (s.getRecurringDays() != 0) {
            f = new SimpleDateFormat("'W" + s.getRecurringDays() + "/T'HH:mm:ss", Locale.US);
        } else {
            f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            o.addProperty("autodelete", s.isAutoDelete());
        }
        if (!s.isLocalTime()) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addProperty(s.isLocalTime() ? "localtime" : "time", f.format(date));
        o.addProperty("status", "enabled");
        return o;
    }

    private static JsonObject groupJson(PHGroup g) {
        JsonObject o = new JsonObject();
        o.addProperty("name", g.getName());
        o.add("lights", ids(g.getLightIdentifiers()));
        return o;
    }

    private static JsonObject stateJson(PHLightState s) {
        JsonObject o = new JsonObject();
        if (s.isOn() != null) o.addProperty("on", s.isOn());
        if (s.getBrightness() != null) o.addProperty("bri", s.getBrightness());
        if (s.getHue() != null) o.addProperty("hue", s.getHue());
        if (s.getSaturation() != null) o.addProperty("sat", s.getSaturation());
        if (s.getCt() != null) o.addProperty("ct", s.getCt());
        if (s.getTransitionTime() != null) o.addProperty("transitiontime", s.getTransitionTime());
        return o;
    }

    private static PHLightState stateFrom(JsonObject o) {
        PHLightState s = new PHLightState();
        if (o.has("on")) s.setOn(o.get("on").getAsBoolean());
        if (o.has("bri")) s.setBrightness(o.get("bri").getAsInt());
        if (o.has("hue")) s.setHue(o.get("hue").getAsInt());
        if (o.has("sat")) s.setSaturation(o.get("sat").getAsInt());
        if (o.has("ct")) s.setCt(o.get("ct").getAsInt());
        if (o.has("reachable")) s.setReachable(o.get("reachable").getAsBoolean());
        if (o.has("colormode")) s.setColorMode(PHLight.PHLightColorMode.fromString(o.get("colormode").getAsString()));
        return s;
    }

    private static JsonArray ids(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids == null ? Collections.<String>emptyList() : ids) a.add(new JsonPrimitive(id));
        return a;
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        }
        return out;
    }

    static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
