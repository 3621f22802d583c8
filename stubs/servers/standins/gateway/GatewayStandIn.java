/*
 * Stand-in for the lighting gateway behind the app's "TCP" bridge: HTTPS GET
 * /gwr/gop.php?cmd=<command>&data=<url-encoded XML> on 127.0.0.3:443 (settings
 * standins.gateway.address / .port), with the stand-ins' self-signed certificate. Rooms, devices,
 * scenes and the token come from gateway/gateway.json and live in memory; Gateway does the work.
 * Start from a test with start()/stop(), or run main().
 */
package standins.gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standins.cloud.StandInSettings;

public final class GatewayStandIn {

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Gateway gateway;

    private GatewayStandIn() {
    }

    /** Starts the gateway with fresh state from its data file; does nothing if it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File file = StandInSettings.dataFile("gateway/gateway.json");
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            gateway = new Gateway(new Gson().fromJson(in, Gateway.Data.class));
        }
        HttpsServer s = HttpsServer.create(StandInSettings.address("standins.gateway.address", "127.0.0.3",
                "standins.gateway.port", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(StandInSettings.serverTls()));
        s.createContext("/gwr/gop.php", GatewayStandIn::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The commands received so far, in order (a batch counts as GWRBatch). */
    public static synchronized List<String> commands() {
        synchronized (gateway) {
            return new ArrayList<>(gateway.commands);
        }
    }

    /** The device's dim level 0-100, or -1 for an unknown device. */
    public static synchronized int level(String did) {
        Gateway.Device d = gateway.findDevice(did);
        return d == null ? -1 : d.level;
    }

    /** Whether the device is switched on (state 1). */
    public static synchronized boolean isOn(String did) {
        Gateway.Device d = gateway.findDevice(did);
        return d != null && d.state == 1;
    }

    /** The names of the scenes stored on the gateway. */
    public static synchronized List<String> sceneNames() {
        List<String> names = new ArrayList<>();
        for (Gateway.Scene s : gateway.scenes()) {
            names.add(s.name);
        }
        return names;
    }

    /** The stored scenes of type "schedule" or "once", each as "name starttime-stoptime" (the gateway's times). */
    public static synchronized List<String> schedules() {
        List<String> out = new ArrayList<>();
        for (Gateway.Scene s : gateway.scenes()) {
            if ("schedule".equals(s.type) || "once".equals(s.type)) {
                out.add(s.name + " " + s.starttime + "-" + s.stoptime);
            }
        }
        return out;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/gwr/gop.php".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String cmd = query.get("cmd");
            String answer = cmd == null ? Gateway.reply(404, "") : gateway.handle(cmd, query.getOrDefault("data", ""));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("gateway stand-in on https:/" + server.getAddress() + "/gwr/gop.php");
        Thread.currentThread().join();
    }
}
