/*
 * Stand-in for the app's cloud services, on one address (standins.cloud.address, default
 * 127.0.0.1) over HTTP (standins.cloud.http.port, 80) and HTTPS (standins.cloud.https.port, 443,
 * the stand-ins' self-signed certificate). Requests are routed by Host header and path; the host
 * names reach this address through stubs/hosts (-Djdk.net.hosts.file). Data: cloud/cloud.json
 * (accounts, roles, projects, venues, images), cloud/moods/, cloud/files/.
 *   api[-stg].example-lighting.example  GET /auth?username=&password=   login with the account's project roles
 *   api[-stg].hotelservice.example      GET /auth?password=&username=   kiosk password check
 *                                       GET /timesets?projectName=      today's sunrise/sunset of the venue
 *   api[-stg].lightvendor.example       GET /moods/get?username=        the venue's custom mood config
 *   media.*                             GET /unsafe/<W>x<H>/<name>      the named image as a WxH PNG
 *   any other request                   the file at that path under cloud/files (profile JSON for QR codes)
 * Start from a test with start()/stop(), or run main().
 */
package standins.cloud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * All state is static and shared by both listeners. start and stop are synchronized on the class,
 * and a non-null http is the one sign that the listeners are running.
 */
public final class CloudStandIn {

    /**
     * The groups are width, height and image name. The name takes the rest of the path, slashes
     * included, so "/unsafe/64x32/a/b" asks for the image "a/b".
     */
    private static final Pattern IMAGE = Pattern.compile("/unsafe/(\\d+)x(\\d+)/(.+)");

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    /**
     * Parsed cloud.json, read once per start(); edits on disk are seen only after stop() and
     * start() again.
     */
    private static JsonObject data;

    private CloudStandIn() {
    }

    /** Starts both listeners with the data as it is on disk; does nothing if running already. */
    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        // The data is parsed before any socket is created, so a missing or malformed cloud.json
        // makes start() throw with http still null and nothing bound.
        data = JsonParser.parseString(read(StandInSettings.dataFile("cloud/cloud.json"))).getAsJsonObject();
        // Daemon threads, so handler threads do not keep the JVM alive once a test's main thread
        // ends.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        // A backlog of 0 lets the system pick its default queue length.
        HttpServer plain = HttpServer.create(StandInSettings.address("standins.cloud.address", "127.0.0.1",
                "standins.cloud.http.port", 80), 0);
        HttpsServer secure = HttpsServer.create(StandInSettings.address("standins.cloud.address", "127.0.0.1",
                "standins.cloud.https.port", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(StandInSettings.serverTls()));
        // Both listeners share one handler and one pool, so HTTP and HTTPS give the same answer
        // for the same Host and path.
        for (HttpServer s : new HttpServer[]{plain, secure}) {
            s.createContext("/", CloudStandIn::serve);
            s.setExecutor(executor);
        }
        plain.start();
        // If the HTTPS listener fails to start, the plain one is stopped and the error is
        // rethrown. The fields below stay null, so a later start() tries again from scratch.
        try {
            secure.start();
        } catch (RuntimeException e) {
            plain.stop(0);
            throw e;
        }
        http = plain;
        https = secure;
    }

    /**
     * Stops both listeners with no grace delay and interrupts pooled handler threads. A second
     * call, or a call before start, does nothing.
     */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
            https = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            // Any method other than GET gets 405 with an empty body.
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            // The Host is lower-cased and any ":port" is dropped, so
            // "API.Example-Lighting.example:443" matches the first route. A missing Host becomes
            // the text "null" and falls through to the file lookup.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT)
                    .replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            JsonObject answer = null;
            // Routes are tried in order. Each of the four API routes yields a status object, so
            // answer is never null when the send below is reached.
            if (host.matches("api(-stg)?\\.example-lighting\\.example") && path.equals("/auth")) {
                answer = login(q.get("username"), q.get("password"));
            } else if (host.matches("api(-stg)?\\.hotelservice\\.example") && path.equals("/auth")) {
                answer = kioskCheck(q.get("username"), q.get("password"));
            } else if (host.matches("api(-stg)?\\.hotelservice\\.example") && path.equals("/timesets")) {
                answer = sunTimes(q.get("projectName"));
            } else if (host.matches("api(-stg)?\\.lightvendor\\.example") && path.equals("/moods/get")) {
                answer = moods(q.get("username"));
            } else if (host.startsWith("media.")) {
                image(exchange, path);
                return;
            } else {
                file(exchange, path);
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The username match ignores case, while the password must match exactly. A null password
     * never matches, and the first matching account in array order wins.
     */
    private static JsonObject account(String username, String password) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("username").getAsString().equalsIgnoreCase(String.valueOf(username))
                    && account.get("password").getAsString().equals(password)) {
                return account;
            }
        }
        return null;
    }

    /** The account's projects, each with its project's name, explore flag and the role's permissions. */
    private static JsonObject login(String username, String password) {
        JsonObject account = account(username, password);
        if (account == null) {
            return status("error", "Invalid username or password");
        }
        JsonObject roles = new JsonObject();
        // Each entry of the account's "projects" maps a project key to a role name. The project is
        // looked up in the top-level "projects" and the permissions in "roles"; a key missing from
        // either throws a NullPointerException, answered 500.
        for (Map.Entry<String, JsonElement> membership : account.getAsJsonObject("projects").entrySet()) {
            JsonObject project = data.getAsJsonObject("projects").getAsJsonObject(membership.getKey());
            JsonObject role = new JsonObject();
            role.addProperty("role", membership.getValue().getAsString());
            role.add("project_name", project.get("project_name"));
            role.add("explore_mode", project.get("explore_mode"));
            // The permissions are copied, so the answer does not share the role's object with the
            // loaded data.
            role.add("permissions", data.getAsJsonObject("roles").get(membership.getValue().getAsString()).deepCopy());
            roles.add(membership.getKey(), role);
        }
        JsonObject user = new JsonObject();
        user.add("username", account.get("username"));
        user.add("name", account.get("name"));
        user.add("roles", roles);
        // For example
        // {"status":"success","user":{"username":…,"name":…,"roles":{"<key>":{"role":…,"project_name":…,"explore_mode":…,"permissions":…}}}}.
        JsonObject answer = status("success", null);
        answer.add("user", user);
        return answer;
    }

    /**
     * Uses the same account check as login but answers only a status, with a different error
     * message.
     */
    private static JsonObject kioskCheck(String username, String password) {
        return account(username, password) == null
                ? status("error", "Incorrect username or password") : status("success", null);
    }

    /** Today's sunrise and sunset at the venue's coordinates, in its time zone, as "hh:mm:ss aa". */
    private static JsonObject sunTimes(String projectName) {
        // Venues are keyed by project name. A null or unknown name gives an error status rather
        // than a 500.
        JsonObject venue = projectName == null ? null : data.getAsJsonObject("venues").getAsJsonObject(projectName);
        if (venue == null) {
            return status("error", "Unknown project " + projectName);
        }
        ZoneId zone = ZoneId.of(venue.get("timezone").getAsString());
        // "Today" is the venue's local date, not the server's.
        LocalDate today = LocalDate.now(zone);
        double lat = venue.get("latitude").getAsDouble();
        double lon = venue.get("longitude").getAsDouble();
        Double rise = sunUtcHours(today, lat, lon, true);
        Double set = sunUtcHours(today, lat, lon, false);
        if (rise == null || set == null) {
            return status("error", "No sunrise or sunset today at " + projectName);
        }
        // Uses a 12-hour clock with a US AM/PM marker, for example "06:42:10 AM".
        DateTimeFormatter format = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.US);
        JsonObject answer = status("success", null);
        answer.addProperty("projectName", projectName);
        answer.addProperty("date", today.toString());
        // The UTC hour on the venue's date is shifted into the venue's zone, and only the time of
        // day is shown.
        answer.addProperty("sunrise", atUtcHours(today, rise).withZoneSameInstant(zone).format(format));
        answer.addProperty("sunset", atUtcHours(today, set).withZoneSameInstant(zone).format(format));
        return answer;
    }

    private static ZonedDateTime atUtcHours(LocalDate date, double hours) {
        // Rounds to whole seconds: 5.5 hours gives 05:30:00 UTC.
        return date.atStartOfDay(ZoneId.of("UTC")).plusSeconds(Math.round(hours * 3600));
    }

    /**
     * UTC hour (0-24) of sunrise or sunset on the date, from the usual almanac approximation
     * (official zenith 90.833 degrees); null when the sun does not rise or set that day.
     */
    private static Double sunUtcHours(LocalDate date, double lat, double lon, boolean rising) {
        // Longitude in hours, east positive: a longitude of 15 gives 1.
        double lngHour = lon / 15;
        // Approximate day of year at 06:00 local solar time for sunrise or 18:00 for sunset. Day 1
        // at longitude 0 when rising gives t = 1.25.
        double t = date.getDayOfYear() + ((rising ? 6 : 18) - lngHour) / 24;
        double m = 0.9856 * t - 3.289;
        // m is the sun's mean anomaly and l its true longitude, both in degrees, with l brought
        // into [0, 360).
        double l = norm(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
        double ra = norm(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
        // Moves the right ascension into l's 90-degree quadrant, then converts degrees to hours.
        // For l = 100, atan gives about -79.12, normalised to 280.88; adding 90 and subtracting
        // 270 gives 100.88, which is 6.725 hours.
        ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        // A cosine above 1 means the sun stays below the horizon all day, and below -1 means it
        // never sets. Both return null, which sunTimes turns into an error status.
        double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(lat)) / (cosDec * Math.cos(Math.toRadians(lat)));
        if (cosH > 1 || cosH < -1) {
            return null;
        }
        double h = Math.toDegrees(Math.acos(cosH));
        // Rising uses the hour angle before noon (360 - h), and the result is converted from
        // degrees to hours.
        h = (rising ? 360 - h : h) / 15;
        // Local mean time minus the longitude hours gives UTC, kept in [0, 24).
        return norm(h + ra - 0.06571 * t - 6.622 - lngHour, 24);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double norm(double value, double range) {
        // Keeps the result in [0, range) even for negative values, since Java's % keeps the
        // dividend's sign: norm(-30, 360) gives (-30 + 360) % 360 = 330.
        return ((value % range) + range) % range;
    }

    /** The venue's custom mood config (the moods.json form) from cloud/moods/&lt;username&gt;.json. */
    private static JsonObject moods(String username) {
        // The file name comes from the venue's "moods" entry, with the venue found by username. A
        // missing venue, entry or file gives an error status.
        JsonObject venue = username == null ? null : data.getAsJsonObject("venues").getAsJsonObject(username);
        File file = venue == null || !venue.has("moods") ? null
                : StandInSettings.dataFile("cloud/moods/" + venue.get("moods").getAsString());
        if (file == null || !file.isFile()) {
            return status("error", "No custom moods for " + username);
        }
        JsonObject answer = status("success", null);
        try {
            // A read error gives an error status, but unparsable JSON throws Gson's runtime
            // exception, which serve answers with 500.
            answer.add("moods", JsonParser.parseString(read(file)));
        } catch (IOException e) {
            return status("error", e.toString());
        }
        return answer;
    }

    /** An image listed in cloud.json "images" (name to colour), drawn at the requested size. */
    private static void image(HttpExchange exchange, String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        JsonObject images = data.getAsJsonObject("images");
        // A path of the wrong form or an unlisted name gets 404 with no body.
        if (!m.matches() || !images.has(m.group(3))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int width = Integer.parseInt(m.group(1));
        int height = Integer.parseInt(m.group(2));
        // Sizes are limited to 1 through 4096 per side; outside that gets 400. Digits too large
        // for an int throw in parseInt above, answered 500.
        if (width < 1 || height < 1 || width > 4096 || height > 4096) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        // Color.decode accepts forms such as "#RRGGBB" and "0x…", and a bad value throws, answered
        // 500.
        Color colour = Color.decode(images.get(m.group(3)).getAsString());
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(colour.brighter());
        // Draws a centred oval half the size in a brighter shade: for 64x32, a 32x16 oval at (16,
        // 8).
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void file(HttpExchange exchange, String path) throws IOException {
        File root = StandInSettings.dataFile("cloud/files").getCanonicalFile();
        // Canonical forms resolve ".." and links. Path.startsWith compares whole name elements, so
        // a path leading outside cloud/files, or into a sibling such as "files2", gets 404 like a
        // missing file.
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, file.getName().endsWith(".json") ? "application/json; charset=utf-8"
                : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /**
     * Leaves "message" out when it is null.
     */
    private static JsonObject status(String status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        if (message != null) {
            answer.addProperty("message", message);
        }
        return answer;
    }

    /**
     * Pairs with no "=" or an empty name are dropped, and a repeated name keeps its last value.
     * Only values are decoded, turning "+" into a space; a malformed % escape throws, answered
     * 500.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body. With an empty body the stream is never
        // opened, and serve's close ends the exchange.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Blocks for good by joining its own thread, so the listeners run until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("cloud stand-in on http:/" + http.getAddress() + " and https:/" + https.getAddress());
        Thread.currentThread().join();
    }
}
