// Stand-in for a Philips Hue bridge: the bridge's HTTP API (/api/...) on a loopback address, port 80 by default
// (127.0.0.2:80), with its state in memory: config (name, mac, apiversion, swupdate, linkbutton), whitelist, lights
// with types and states, new-light search, groups, scenes with light states, and schedules, which it also runs.
// Replies use the bridge's forms: resources as JSON objects, changes as [{"success":..}] / [{"error":{type,address,
// description}}] arrays. The start state (config, whitelist, lights, lights a search finds) comes from bridge.json;
// a "touchlink" light there (reset from another bridge) is found only by a search that asks for its serial.
//
// Start: main [host [port]] [--link] (--link keeps the link button pressed), or from a test start(host, port) / stop().
// Settings: -Dhue.standin.data=<file> (default stubs/servers/standins/hue/bridge.json), -Dhue.standin.scanMillis
// (how long a light search stays "active", default 3000), -Dhue.standin.installMillis (firmware install, default 5000).
package standins.hue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HueBridgeStandIn {
    public static final String DEFAULT_HOST = "127.0.0.2";
    public static final int DEFAULT_PORT = 80;
    private static final String DEFAULT_DATA = "stubs/servers/standins/hue/bridge.json";
    private static final long LINK_WINDOW_MS = 30_000;
    private static final int MAX_GROUPS = 64;

    private static final Map<String, HueBridgeStandIn> RUNNING = new LinkedHashMap<>();

    private final HttpServer server;
    private final ScheduledExecutorService clock;
    private final SecureRandom random = new SecureRandom();

    // ---- bridge state (guarded by this)
    private final JsonObject config;
    private final JsonObject update;
    private final JsonObject whitelist;
    private final Map<String, JsonObject> lights = new LinkedHashMap<>();
    private final Map<String, String> serials = new LinkedHashMap<>();
    private final List<JsonObject> undiscovered = new ArrayList<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    private final Map<String, JsonObject> schedules = new LinkedHashMap<>();
    private final JsonObject newLights = new JsonObject();
    private long linkButtonUntil;
    private boolean linkButtonHeld;
    private long scanUntil;
    private List<String> scanSerials;
    private long installUntil;
    private int nextLight = 1, nextGroup = 1, nextSchedule = 1;

    private HueBridgeStandIn(String host, int port, JsonObject data) throws IOException {
        config = data.getAsJsonObject("config").deepCopy();
        update = config.has("update") ? config.remove("update").getAsJsonObject() : null;
        if (!config.has("swupdate")) config.add("swupdate", new JsonObject());
        whitelist = data.has("whitelist") ? data.getAsJsonObject("whitelist").deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("lights").entrySet()) {
            addLight(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
        }
        if (data.has("newlights")) {
            for (JsonElement e : data.getAsJsonArray("newlights")) undiscovered.add(e.getAsJsonObject().deepCopy());
        }
        newLights.addProperty("lastscan", "none");
        server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "hue-standin-" + host);
            t.setDaemon(true);
            return t;
        }));
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hue-standin-clock-" + host);
            t.setDaemon(true);
            return t;
        });
    }

    // ---- starting and stopping

    /** Starts a bridge on host:port with the start state from the data file; a bridge already there is stopped first. */
    public static synchronized HueBridgeStandIn start(String host, int port) throws IOException {
        String key = host + ":" + port;
        if (RUNNING.containsKey(key)) RUNNING.remove(key).shutdown();
        HueBridgeStandIn bridge = new HueBridgeStandIn(host, port, loadData());
        bridge.server.start();
        bridge.clock.scheduleAtFixedRate(bridge::tick, 1, 1, TimeUnit.SECONDS);
        RUNNING.put(key, bridge);
        return bridge;
    }

    /** Stops every bridge started here. */
    public static synchronized void stop() {
        for (HueBridgeStandIn b : RUNNING.values()) b.shutdown();
        RUNNING.clear();
    }

    /** Presses the link button of every running bridge: for 30 seconds, POST /api hands out usernames. */
    public static synchronized void pressLinkButton() {
        for (HueBridgeStandIn b : RUNNING.values()) b.press();
    }

    private void shutdown() {
        clock.shutdownNow();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        List<String> plain = new ArrayList<>();
        boolean hold = false;
        for (String a : args) {
            if (a.equals("--link")) hold = true;
            else plain.add(a);
        }
        String host = plain.size() > 0 ? plain.get(0) : System.getProperty("hue.standin.host", DEFAULT_HOST);
        int port = plain.size() > 1 ? Integer.parseInt(plain.get(1)) : Integer.getInteger("hue.standin.port", DEFAULT_PORT);
        HueBridgeStandIn bridge = start(host, port);
        if (hold) {
            synchronized (bridge) {
                bridge.linkButtonHeld = true;
            }
        }
        System.out.println("Hue bridge stand-in on http://" + host + ":" + port + "/api"
                + (hold ? " (link button held)" : "") + "; stop with Ctrl-C");
    }

    private static JsonObject loadData() throws IOException {
        String path = System.getProperty("hue.standin.data");
        if (path == null && Files.exists(Paths.get(DEFAULT_DATA))) path = DEFAULT_DATA;
        if (path != null) return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        try (InputStream in = HueBridgeStandIn.class.getResourceAsStream("bridge.json")) {
            if (in == null) throw new IOException("no bridge.json: set -Dhue.standin.data");
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private synchronized void press() {
        linkButtonUntil = System.currentTimeMillis() + LINK_WINDOW_MS;
    }

    private boolean linkButton() {
        return linkButtonHeld || System.currentTimeMillis() < linkButtonUntil;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JsonElement body = null;
            boolean badJson = false;
            if (!text.isEmpty()) {
                try {
                    body = JsonParser.parseString(text);
                    badJson = !body.isJsonObject() && !body.isJsonArray();
                } catch (RuntimeException e) {
                    badJson = true;
                }
            }
            synchronized (this) {
                reply = badJson ? error(2, path, "body contains invalid json").toString() : route(method, path, body).toString();
            }
        } catch (RuntimeException e) {
            reply = error(901, "/", "internal error, " + e).toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(String method, String path, JsonElement body) {
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] p = path.substring(1).split("/");
        if (!p[0].equals("api")) return error(3, path, "resource, " + path + ", not available");
        if (p.length == 1) {
            return method.equals("POST") ? createUser(body) : error(4, "/", "method, " + method + ", not available for resource, /");
        }
        String user = p[1];
        String address = path.substring(("/api/" + user).length());
        if (p.length == 2 && user.equals("config") && method.equals("GET")) return publicConfig();
        if (!whitelist.has(user)) {
            if (p.length == 3 && p[2].equals("config") && method.equals("GET")) return publicConfig();
            return error(1, address.isEmpty() ? "/" : address, "unauthorized user");
        }
        whitelist.get(user).getAsJsonObject().addProperty("last use date", now());
        if (p.length == 2) {
            return method.equals("GET") ? fullState() : error(4, "/", "method, " + method + ", not available for resource, /");
        }
        String res = p[2];
        String id = p.length > 3 ? p[3] : null;
        String sub = p.length > 4 ? p[4] : null;
        JsonObject b = body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
        switch (res) {
            case "config":
                if (p.length == 3 && method.equals("GET")) return fullConfig();
                if (p.length == 3 && method.equals("PUT")) return putConfig(b);
                if (p.length == 5 && "whitelist".equals(id) && method.equals("DELETE")) return deleteUser(sub);
                break;
            case "lights":
                if (p.length == 3 && method.equals("GET")) return objectOf(lights);
                if (p.length == 3 && method.equals("POST")) return searchLights(b);
                if (id == null) break;
                if (p.length == 4 && id.equals("new") && method.equals("GET")) return newLights.deepCopy();
                if (!lights.containsKey(id)) return error(3, address, "resource, " + address + ", not available");
                if (p.length == 4 && method.equals("GET")) return lights.get(id).deepCopy();
                if (p.length == 4 && method.equals("PUT")) return rename(lights.get(id), address, b);
                if (p.length == 4 && method.equals("DELETE")) return deleteLight(id);
                if (p.length == 5 && "state".equals(sub) && method.equals("PUT")) return setLightState(id, b, address);
                break;
            case "groups":
                if (p.length == 3 && method.equals("GET")) return objectOf(groups);
                if (p.length == 3 && method.equals("POST")) return createGroup(b);
                if (id == null) break;
                if (!id.equals("0") && !groups.containsKey(id)) return error(3, address, "resource, " + address + ", not available");
                if (p.length == 4 && method.equals("GET")) return group(id);
                if (p.length == 4 && method.equals("PUT") && !id.equals("0")) return updateGroup(id, b, address);
                if (p.length == 4 && method.equals("DELETE") && !id.equals("0")) return deleted(groups, id, address);
                if (p.length == 5 && "action".equals(sub) && method.equals("PUT")) return groupAction(id, b, address);
                break;
            case "scenes":
                if (p.length == 3 && method.equals("GET")) return sceneList();
                if (p.length == 3 && method.equals("POST")) return createScene(b, user);
                if (id == null) break;
                if (!scenes.containsKey(id)) return error(3, address, "resource, " + address + ", not available");
                if (p.length == 4 && method.equals("GET")) return scenes.get(id).deepCopy();
                if (p.length == 4 && method.equals("PUT")) return updateScene(id, b, address);
                if (p.length == 4 && method.equals("DELETE")) return deleted(scenes, id, address);
                if (p.length == 6 && "lightstates".equals(sub) && method.equals("PUT")) return sceneLightState(id, p[5], b, address);
                break;
            case "schedules":
                if (p.length == 3 && method.equals("GET")) return objectOf(schedules);
                if (p.length == 3 && method.equals("POST")) return createSchedule(b);
                if (id == null) break;
                if (!schedules.containsKey(id)) return error(3, address, "resource, " + address + ", not available");
                if (p.length == 4 && method.equals("GET")) return schedules.get(id).deepCopy();
                if (p.length == 4 && method.equals("PUT")) return updateSchedule(id, b, address);
                if (p.length == 4 && method.equals("DELETE")) return deleted(schedules, id, address);
                break;
            default:
                return error(3, address, "resource, " + address + ", not available");
        }
        return error(4, address, "method, " + method + ", not available for resource, " + address);
    }

    // ---- replies

    private static JsonArray error(int type, String address, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("address", address);
        e.addProperty("description", description);
        JsonObject o = new JsonObject();
        o.add("error", e);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject s = new JsonObject();
        s.add(key, value);
        JsonObject o = new JsonObject();
        o.add("success", s);
        return o;
    }

    private static JsonArray one(JsonObject item) {
        JsonArray a = new JsonArray();
        a.add(item);
        return a;
    }

    private static JsonArray missing(String address) {
        return error(5, address, "invalid/missing parameters in body");
    }

    private static JsonObject objectOf(Map<String, JsonObject> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonObject> e : map.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        return o;
    }

    private JsonArray deleted(Map<String, JsonObject> map, String id, String address) {
        map.remove(id);
        JsonObject o = new JsonObject();
        o.addProperty("success", address + " deleted");
        return one(o);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    // ---- config and whitelist

    private JsonArray createUser(JsonElement body) {
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("devicetype")) return missing("/");
        if (!linkButton()) return error(101, "", "link button not pressed");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder name = new StringBuilder();
        for (byte x : bytes) name.append(String.format("%02x", x));
        JsonObject entry = new JsonObject();
        entry.addProperty("name", body.getAsJsonObject().get("devicetype").getAsString());
        entry.addProperty("create date", now());
        entry.addProperty("last use date", now());
        whitelist.add(name.toString(), entry);
        return one(success("username", new JsonPrimitive(name.toString())));
    }

    private JsonArray deleteUser(String user) {
        String address = "/config/whitelist/" + user;
        if (!whitelist.has(user)) return error(3, address, "resource, " + address + ", not available");
        whitelist.remove(user);
        JsonObject o = new JsonObject();
        o.addProperty("success", address + " deleted");
        return one(o);
    }

    private JsonObject publicConfig() {
        JsonObject o = new JsonObject();
        // This public config copies only these six keys, and only when the data file has them; a
        // real bridge's unauthenticated config also reports fields such as datastoreversion,
        // factorynew and replacesbridgeid.
        for (String k : new String[]{"name", "mac", "bridgeid", "modelid", "apiversion", "swversion"}) {
            if (config.has(k)) o.add(k, config.get(k).deepCopy());
        }
        return o;
    }

    private JsonObject fullConfig() {
        JsonObject o = config.deepCopy();
        o.addProperty("linkbutton", linkButton());
        o.addProperty("UTC", now());
        o.add("whitelist", whitelist.deepCopy());
        return o;
    }

    private JsonArray putConfig(JsonObject b) {
        if (b == null) return missing("/config");
        JsonArray out = new JsonArray();
        JsonObject sw = config.getAsJsonObject("swupdate");
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            if (key.equals("linkbutton") && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                if (v.getAsBoolean()) press();
                else linkButtonUntil = 0;
                out.add(success("/config/linkbutton", v));
            } else if (key.equals("name") && v.isJsonPrimitive()) {
                config.add("name", v);
                out.add(success("/config/name", v));
            } else if (key.equals("swupdate") && v.isJsonObject()) {
                for (Map.Entry<String, JsonElement> s : v.getAsJsonObject().entrySet()) {
                    String a = "/config/swupdate/" + s.getKey();
                    if (s.getKey().equals("checkforupdate")) {
                        // a check finds the data file's update when the bridge is not already updating
                        if (s.getValue().getAsBoolean() && update != null && sw.has("updatestate") && sw.get("updatestate").getAsInt() == 0) {
                            sw.addProperty("updatestate", 2);
                        }
                        out.add(success(a, s.getValue()));
                    } else if (s.getKey().equals("updatestate") && s.getValue().getAsInt() == 3) {
                        if (!sw.has("updatestate") || sw.get("updatestate").getAsInt() != 2) {
                            out.add(error(7, a, "invalid value, 3, for parameter, updatestate").get(0));
                            continue;
                        }
                        sw.addProperty("updatestate", 3);
                        // The install finishes after five seconds by default, where a real bridge
                        // takes minutes to install firmware.
                        installUntil = System.currentTimeMillis() + Long.getLong("hue.standin.installMillis", 5000);
                        out.add(success(a, s.getValue()));
                    } else {
                        out.add(error(6, a, "parameter, " + s.getKey() + ", not available").get(0));
                    }
                }
            } else {
                // This stub can change only linkbutton, name and swupdate, and answers every other
                // key with error 6, where a real bridge also accepts settings such as timezone and
                // proxy settings.
                out.add(error(6, "/config/" + key, "parameter, " + key + ", not available").get(0));
            }
        }
        return out;
    }

    private JsonObject fullState() {
        JsonObject o = new JsonObject();
        o.add("lights", objectOf(lights));
        o.add("groups", objectOf(groups));
        o.add("config", fullConfig());
        o.add("schedules", objectOf(schedules));
        o.add("scenes", sceneList());
        return o;
    }

    // ---- lights

    private void addLight(String id, JsonObject light) {
        if (light.has("serial")) serials.put(id, light.remove("serial").getAsString());
        light.addProperty("manufacturername", "Philips");
        // Every light is given the same manufacturer and firmware version, and any values for
        // these in the data file are overwritten; a real bridge reports each light's own values.
        light.addProperty("swversion", "5.105.0.21169");
        lights.put(id, light);
        nextLight = Math.max(nextLight, Integer.parseInt(id) + 1);
    }

    private JsonArray rename(JsonObject target, String address, JsonObject b) {
        if (b == null || !b.has("name")) return missing(address);
        target.add("name", b.get("name"));
        return one(success(address + "/name", b.get("name")));
    }

    private JsonArray searchLights(JsonObject b) {
        scanSerials = null;
        if (b != null && b.has("deviceid")) {
            scanSerials = new ArrayList<>();
            JsonElement ids = b.get("deviceid");
            if (ids.isJsonArray()) {
                for (JsonElement e : ids.getAsJsonArray()) scanSerials.add(e.getAsString().toUpperCase(Locale.US));
            } else {
                scanSerials.add(ids.getAsString().toUpperCase(Locale.US));
            }
        }
        newLights.entrySet().clear();
        newLights.addProperty("lastscan", "active");
        // The search stays active for three seconds by default, where a real bridge searches for
        // about 40 seconds.
        scanUntil = System.currentTimeMillis() + Long.getLong("hue.standin.scanMillis", 3000);
        return one(success("/lights", new JsonPrimitive("Searching for new devices")));
    }

    // The scan ends: the lights waiting to be found (all, or those with a serial asked for) join the bridge.
    private void finishScan() {
        scanUntil = 0;
        newLights.entrySet().clear();
        for (java.util.Iterator<JsonObject> it = undiscovered.iterator(); it.hasNext(); ) {
            JsonObject light = it.next();
            String serial = light.has("serial") ? light.get("serial").getAsString().toUpperCase(Locale.US) : "";
            boolean touchlink = light.has("touchlink") && light.remove("touchlink").getAsBoolean();
            if (scanSerials == null ? touchlink : !scanSerials.contains(serial)) {
                if (touchlink) light.addProperty("touchlink", true);
                continue;
            }
            it.remove();
            String id = String.valueOf(nextLight);
            addLight(id, light);
            JsonObject name = new JsonObject();
            name.add("name", light.get("name"));
            newLights.add(id, name);
        }
        newLights.addProperty("lastscan", now());
    }

    // A deleted light is reset: a later search finds it again under a new id.
    private JsonArray deleteLight(String id) {
        JsonObject light = lights.remove(id);
        if (serials.containsKey(id)) light.addProperty("serial", serials.remove(id));
        undiscovered.add(light);
        for (JsonObject g : groups.values()) removeFrom(g.getAsJsonArray("lights"), id);
        for (JsonObject s : scenes.values()) {
            removeFrom(s.getAsJsonArray("lights"), id);
            s.getAsJsonObject("lightstates").remove(id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", "/lights/" + id + " deleted");
        return one(o);
    }

    private static void removeFrom(JsonArray a, String id) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(id)) a.remove(i);
    }

    private static boolean hasColor(JsonObject light) {
        String t = light.get("type").getAsString().toLowerCase(Locale.US);
        return t.equals("extended color light") || t.equals("color light");
    }

    private static boolean hasCt(JsonObject light) {
        String t = light.get("type").getAsString().toLowerCase(Locale.US);
        return t.equals("extended color light") || t.equals("color temperature light");
    }

    private static boolean dims(JsonObject light) {
        return !light.get("type").getAsString().toLowerCase(Locale.US).startsWith("on/off");
    }

    private static int[] range(String key) {
        switch (key) {
            case "bri": return new int[]{1, 254};
            case "hue": return new int[]{0, 65535};
            case "sat": return new int[]{0, 254};
            case "ct": return new int[]{153, 500};
            case "transitiontime": return new int[]{0, 65535};
            default: return null;
        }
    }

    private JsonArray setLightState(String id, JsonObject b, String address) {
        if (b == null) return missing(address);
        JsonArray out = new JsonArray();
        applyState(lights.get(id), b, address, out);
        return out;
    }

    // Applies a state body (on, bri, hue, sat, ct, transitiontime) to a light; reports each parameter into out.
    private static void applyState(JsonObject light, JsonObject b, String address, JsonArray out) {
        JsonObject state = light.getAsJsonObject("state");
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            String a = address + "/" + key;
            // This stub accepts only on, bri, hue, sat, ct and transitiontime, and answers error 6
            // for xy, alert, effect and the bri_inc-style increments that a real bridge accepts.
            boolean supported = key.equals("on") || key.equals("transitiontime")
                    || (key.equals("bri") && dims(light))
                    || ((key.equals("hue") || key.equals("sat")) && hasColor(light))
                    || (key.equals("ct") && hasCt(light));
            if (!supported) {
                if (out != null) out.add(error(6, a, "parameter, " + key + ", not available").get(0));
                continue;
            }
            boolean valid = key.equals("on") ? v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()
                    : v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                    && v.getAsInt() >= range(key)[0] && v.getAsInt() <= range(key)[1];
            if (!valid) {
                if (out != null) out.add(error(7, a, "invalid value, " + v + ", for parameter, " + key).get(0));
                continue;
            }
            // transitiontime is checked but never stored or applied, so the state changes at once;
            // a real light fades over transitiontime × 100 ms.
            if (!key.equals("transitiontime")) state.add(key, v);
            if (key.equals("hue") || key.equals("sat")) state.addProperty("colormode", "hs");
            if (key.equals("ct")) state.addProperty("colormode", "ct");
            if (out != null) out.add(success(a, v));
        }
    }

    // ---- groups

    private List<String> groupLights(String id) {
        return id.equals("0") ? new ArrayList<>(lights.keySet()) : strings(groups.get(id).getAsJsonArray("lights"));
    }

    private JsonObject group(String id) {
        if (!id.equals("0")) return groups.get(id).deepCopy();
        JsonObject g = new JsonObject();
        g.addProperty("name", "Group 0");
        JsonArray ids = new JsonArray();
        for (String l : lights.keySet()) ids.add(l);
        g.add("lights", ids);
        g.addProperty("type", "LightGroup");
        // Group 0's action is always empty here, and groupAction never records one for it, where a
        // real bridge reports the last action sent to that group.
        g.add("action", new JsonObject());
        return g;
    }

    private JsonArray checkLights(JsonElement ids, String address) {
        if (ids == null || !ids.isJsonArray()) return missing(address);
        for (JsonElement e : ids.getAsJsonArray()) {
            if (!lights.containsKey(e.getAsString())) {
                return error(7, address + "/lights", "invalid value, " + e.getAsString() + ", for parameter, lights");
            }
        }
        return null;
    }

    private JsonArray createGroup(JsonObject b) {
        if (b == null || !b.has("name")) return missing("/groups");
        JsonArray bad = checkLights(b.get("lights"), "/groups");
        if (bad != null) return bad;
        if (groups.size() >= MAX_GROUPS) return error(301, "/groups", "group could not be created. Group table is full");
        String id = String.valueOf(nextGroup++);
        JsonObject g = new JsonObject();
        g.add("name", b.get("name"));
        g.add("lights", b.get("lights").deepCopy());
        g.addProperty("type", b.has("type") ? b.get("type").getAsString() : "LightGroup");
        g.add("action", new JsonObject());
        groups.put(id, g);
        return one(success("id", new JsonPrimitive(id)));
    }

    private JsonArray updateGroup(String id, JsonObject b, String address) {
        if (b == null) return missing(address);
        JsonArray out = new JsonArray();
        if (b.has("lights")) {
            JsonArray bad = checkLights(b.get("lights"), address);
            if (bad != null) return bad;
            groups.get(id).add("lights", b.get("lights").deepCopy());
            out.add(success(address + "/lights", b.get("lights")));
        }
        if (b.has("name")) {
            groups.get(id).add("name", b.get("name"));
            out.add(success(address + "/name", b.get("name")));
        }
        return out;
    }

    private JsonArray groupAction(String id, JsonObject b, String address) {
        if (b == null) return missing(address);
        if (b.has("scene")) {
            String sid = b.get("scene").getAsString();
            JsonObject scene = scenes.get(sid);
            if (scene == null) return error(7, address + "/scene", "invalid value, " + sid + ", for parameter, scene");
            List<String> members = groupLights(id);
            for (Map.Entry<String, JsonElement> ls : scene.getAsJsonObject("lightstates").entrySet()) {
                if (members.contains(ls.getKey()) && lights.containsKey(ls.getKey())) {
                    applyState(lights.get(ls.getKey()), ls.getValue().getAsJsonObject(), "", null);
                }
            }
            return one(success(address + "/scene", b.get("scene")));
        }
        for (String l : groupLights(id)) if (lights.containsKey(l)) applyState(lights.get(l), b, "", null);
        if (!id.equals("0")) {
            JsonObject action = groups.get(id).getAsJsonObject("action");
            for (Map.Entry<String, JsonElement> e : b.entrySet()) action.add(e.getKey(), e.getValue());
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) out.add(success(address + "/" + e.getKey(), e.getValue()));
        return out;
    }

    // ---- scenes

    private JsonObject sceneList() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonObject> e : scenes.entrySet()) {
            JsonObject s = e.getValue().deepCopy();
            s.remove("lightstates");
            o.add(e.getKey(), s);
        }
        return o;
    }

    private JsonObject currentState(String lightId) {
        JsonObject state = lights.get(lightId).getAsJsonObject("state");
        JsonObject ls = new JsonObject();
        for (String k : new String[]{"on", "bri", "hue", "sat", "ct"}) {
            if (!state.has(k)) continue;
            if ((k.equals("hue") || k.equals("sat")) && state.has("colormode") && state.get("colormode").getAsString().equals("ct")) continue;
            if (k.equals("ct") && state.has("colormode") && !state.get("colormode").getAsString().equals("ct")) continue;
            ls.add(k, state.get(k));
        }
        return ls;
    }

    private JsonArray createScene(JsonObject b, String user) {
        if (b == null || !b.has("name") || !b.has("lights")) return missing("/scenes");
        JsonArray bad = checkLights(b.get("lights"), "/scenes");
        if (bad != null) return bad;
        if (b.get("lights").getAsJsonArray().size() == 0) return missing("/scenes");
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            for (int i = 0; i < 15; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
            id = sb.toString();
        } while (scenes.containsKey(id));
        JsonObject s = new JsonObject();
        s.add("name", b.get("name"));
        s.add("lights", b.get("lights").deepCopy());
        s.addProperty("owner", user);
        s.addProperty("recycle", b.has("recycle") && b.get("recycle").getAsBoolean());
        s.addProperty("locked", false);
        s.add("appdata", new JsonObject());
        s.addProperty("picture", "");
        s.addProperty("lastupdated", now());
        s.addProperty("version", 2);
        JsonObject states = new JsonObject();
        for (String l : strings(b.getAsJsonArray("lights"))) {
            JsonObject ls = currentState(l);
            if (b.has("transitiontime")) ls.add("transitiontime", b.get("transitiontime"));
            states.add(l, ls);
        }
        s.add("lightstates", states);
        scenes.put(id, s);
        return one(success("id", new JsonPrimitive(id)));
    }

    private JsonArray updateScene(String id, JsonObject b, String address) {
        if (b == null) return missing(address);
        JsonObject s = scenes.get(id);
        JsonObject states = s.getAsJsonObject("lightstates");
        JsonArray out = new JsonArray();
        if (b.has("lights")) {
            JsonArray bad = checkLights(b.get("lights"), address);
            if (bad != null) return bad;
            List<String> ids = strings(b.getAsJsonArray("lights"));
            for (String l : new ArrayList<>(states.keySet())) if (!ids.contains(l)) states.remove(l);
            for (String l : ids) if (!states.has(l)) states.add(l, currentState(l));
            s.add("lights", b.get("lights").deepCopy());
            out.add(success(address + "/lights", b.get("lights")));
        }
        if (b.has("name")) {
            s.add("name", b.get("name"));
            out.add(success(address + "/name", b.get("name")));
        }
        if (b.has("storelightstate") && b.get("storelightstate").getAsBoolean()) {
            for (String l : strings(s.getAsJsonArray("lights"))) states.add(l, currentState(l));
            out.add(success(address + "/storelightstate", b.get("storelightstate")));
        }
        s.addProperty("lastupdated", now());
        return out;
    }

    private JsonArray sceneLightState(String id, String lightId, JsonObject b, String address) {
        if (b == null) return missing(address);
        JsonObject s = scenes.get(id);
        if (!strings(s.getAsJsonArray("lights")).contains(lightId)) {
            return error(3, address, "resource, " + address + ", not available");
        }
        JsonObject ls = s.getAsJsonObject("lightstates").getAsJsonObject(lightId);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            String key = e.getKey();
            int[] r = range(key);
            JsonElement v = e.getValue();
            boolean valid = key.equals("on") ? v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()
                    : r != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && v.getAsInt() >= r[0] && v.getAsInt() <= r[1];
            if (!valid) {
                out.add(error(r == null && !key.equals("on") ? 6 : 7, address + "/" + key, "invalid value, " + v + ", for parameter, " + key).get(0));
                continue;
            }
            if (key.equals("ct")) {
                ls.remove("hue");
                ls.remove("sat");
            } else if (key.equals("hue") || key.equals("sat")) {
                ls.remove("ct");
            }
            ls.add(key, v);
            out.add(success(address + "/" + key, v));
        }
        s.addProperty("lastupdated", now());
        return out;
    }

    // ---- schedules

    private JsonArray checkSchedule(JsonObject b, String address, boolean create) {
        if (create && (!b.has("command") || !(b.has("localtime") || b.has("time")))) return missing(address);
        if (b.has("command")) {
            JsonObject c = b.get("command").isJsonObject() ? b.getAsJsonObject("command") : null;
            if (c == null || !c.has("address") || !c.has("method") || !c.has("body")) {
                return error(7, address + "/command", "invalid value, " + b.get("command") + ", for parameter, command");
            }
            String[] p = c.get("address").getAsString().split("/");
            boolean ok = p.length == 6 && p[1].equals("api") && c.get("method").getAsString().equals("PUT")
                    && ((p[3].equals("groups") && (p[4].equals("0") || groups.containsKey(p[4])) && p[5].equals("action"))
                    || (p[3].equals("lights") && lights.containsKey(p[4]) && p[5].equals("state")));
            if (!ok) return error(7, address + "/command", "invalid value, " + c.get("address").getAsString() + ", for parameter, address");
        }
        for (String k : new String[]{"localtime", "time"}) {
            if (b.has(k) && parseTime(b.get(k).getAsString(), k.equals("time")) == null) {
                return error(7, address + "/" + k, "invalid value, " + b.get(k).getAsString() + ", for parameter, " + k);
            }
        }
        return null;
    }

    private JsonArray createSchedule(JsonObject b) {
        if (b == null) return missing("/schedules");
        JsonArray bad = checkSchedule(b, "/schedules", true);
        if (bad != null) return bad;
        String id = String.valueOf(nextSchedule++);
        JsonObject s = new JsonObject();
        s.addProperty("name", "schedule");
        s.addProperty("description", "");
        s.addProperty("status", "enabled");
        for (Map.Entry<String, JsonElement> e : b.entrySet()) s.add(e.getKey(), e.getValue().deepCopy());
        if (!s.has("autodelete") && !s.get(s.has("localtime") ? "localtime" : "time").getAsString().startsWith("W")) {
            s.addProperty("autodelete", true);
        }
        s.addProperty("created", now());
        s.addProperty("starttime", now());
        schedules.put(id, s);
        return one(success("id", new JsonPrimitive(id)));
    }

    private JsonArray updateSchedule(String id, JsonObject b, String address) {
        if (b == null) return missing(address);
        JsonArray bad = checkSchedule(b, address, false);
        if (bad != null) return bad;
        JsonObject s = schedules.get(id);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (e.getKey().equals("localtime")) s.remove("time");
            if (e.getKey().equals("time")) s.remove("localtime");
            s.add(e.getKey(), e.getValue().deepCopy());
            out.add(success(address + "/" + e.getKey(), e.getValue()));
        }
        s.addProperty("starttime", now());
        s.remove("lastrun");
        return out;
    }

    // A schedule time: "W<days>/T<hh:mm:ss>", "PT<hh:mm:ss>" (timer), "R[nn]/PT<hh:mm:ss>", or "yyyy-MM-ddThh:mm:ss".
    private static Object[] parseTime(String t, boolean utc) {
        try {
            if (t.startsWith("W")) {
                int days = Integer.parseInt(t.substring(1, t.indexOf("/T")));
                return days >= 1 && days <= 127 ? new Object[]{"W", days, seconds(t.substring(t.indexOf("/T") + 2))} : null;
            }
            if (t.startsWith("PT") || t.startsWith("R")) return new Object[]{"PT", t.startsWith("R"), seconds(t.substring(t.indexOf("PT") + 2))};
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setLenient(false);
            if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new Object[]{"D", f.parse(t).getTime()};
        } catch (Exception e) {
            return null;
        }
    }

    private static int seconds(String hms) {
        // Only the first eight characters are read, so a randomized time such as
        // T07:00:00A00:30:00 fires at exactly 07:00:00, with none of the random offset that a real
        // bridge adds.
        String[] p = hms.substring(0, 8).split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    // Runs every second: ends a light search and a firmware install when due, and runs the schedules that are due.
    private synchronized void tick() {
        long nowMs = System.currentTimeMillis();
        if (scanUntil != 0 && nowMs >= scanUntil) finishScan();
        JsonObject sw = config.getAsJsonObject("swupdate");
        if (installUntil != 0 && nowMs >= installUntil) {
            installUntil = 0;
            sw.addProperty("updatestate", 0);
            if (update != null) {
                for (Map.Entry<String, JsonElement> e : update.entrySet()) config.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        // Local times are checked against the JVM's default time zone, where a real bridge uses
        // the timezone set in its config.
        Calendar cal = Calendar.getInstance();
        int secondOfDay = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        int dayBit = 1 << ((8 - cal.get(Calendar.DAY_OF_WEEK)) % 7);   // Monday 64 ... Saturday 2, Sunday 1
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
        for (String id : new ArrayList<>(schedules.keySet())) {
            JsonObject s = schedules.get(id);
            if (!"enabled".equals(s.get("status").getAsString())) continue;
            boolean utc = !s.has("localtime");
            Object[] t = parseTime(s.get(utc ? "time" : "localtime").getAsString(), utc);
            if (t == null) continue;
            boolean due;
            boolean once = true;
            if (t[0].equals("W")) {
                once = false;
                due = ((Integer) t[1] & dayBit) != 0 && secondOfDay >= (Integer) t[2] && secondOfDay < (Integer) t[2] + 60
                        && !today.equals(s.has("lastrun") ? s.get("lastrun").getAsString() : "");
                if (due) s.addProperty("lastrun", today);
            } else if (t[0].equals("PT")) {
                long start = parseTime(s.get("starttime").getAsString(), true) == null ? nowMs : (Long) parseTime(s.get("starttime").getAsString(), true)[1];
                due = nowMs >= start + (Integer) t[2] * 1000L;
                if (due && (Boolean) t[1]) {
                    once = false;
                    s.addProperty("starttime", now());
                }
            } else {
                due = nowMs >= (Long) t[1];
            }
            if (!due) continue;
            JsonObject c = s.getAsJsonObject("command");
            String address = c.get("address").getAsString();
            route("PUT", address, c.get("body"));
            if (once) {
                if (s.has("autodelete") && s.get("autodelete").getAsBoolean()) schedules.remove(id);
                else s.addProperty("status", "disabled");
            }
        }
    }
}
