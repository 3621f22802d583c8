/*
 * Tests the TCP SDK's bridge connection against a local HTTPS server that answers with whatever
 * XML the running test has put in reply, and records the decoded query of each request in
 * lastQuery. The server is built once for the class: keytool makes a self-signed RSA key, the key
 * is loaded into a TLS context, and the server is bound to a free loopback port that address()
 * reports. Each test sets reply before it connects. connect() then starts the SDK and pumps the
 * Robolectric main looper until one listener callback arrives. One test checks the lights built
 * from a carousel reply, the other that rc 401 ends as a connection error with no lights.
 */
package com.teltabex.sdk.lib.sdk.tcp;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.tcp.LmfTcpBridge;
import com.teltabex.sdk.lib.model.tcp.LmfTcpLight;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A gateway's XML reply to RoomGetCarousel, read into Master and turned into the bridge's lights.
 * The gateway answers over HTTPS with a self-signed certificate, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TcpBridgeConnectorTest {

    /**
     * Shared by both tests: started once in startGateway and stopped in stopGateway.
     */
    private static HttpsServer gateway;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it, so each
     * test must set it before calling connect.
     */
    private static volatile String reply;
    /**
     * Written on the server thread for each request and read by the test thread once connect has
     * returned.
     */
    private static volatile String lastQuery;

    @BeforeClass
    public static void startGateway() throws Exception {
        // The nanoTime suffix keeps keystore files from separate runs apart, and the file only
        // lives until it is loaded.
        File keystore = new File(System.getProperty("java.io.tmpdir"), "gateway-" + System.nanoTime() + ".p12");
        // Uses the keytool of the JDK running the tests, with a one-day certificate; inheritIO
        // sends its output to the test console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "gateway", "-dname", "CN=gateway", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A nonzero exit fails setup here, before any attempt to load a keystore that may not
        // exist.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        // The key is in memory now, so the file is no longer needed.
        keystore.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, because the server only has to present its certificate;
        // null keeps the default trust managers and random source.
        ssl.init(keys.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        gateway = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Only this path is answered, so a request to any other path gets no carousel reply.
        gateway.createContext("/gwr/gop.php", exchange -> {
            // Decoding the raw query lets the assertions compare the XML literally, for example
            // "<gip>" rather than its percent-encoded form.
            lastQuery = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            byte[] body = reply.getBytes(UTF_8);
            // The byte count of the UTF-8 body, not the string length, is sent as the fixed
            // content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    @Test
    public void carouselReplyBecomesTheBridgesLights() {
        // Two rooms with two devices each, so four lights are expected, with room ids 4 and 5 kept
        // on each light.
        reply = "<gip><version>1</version><rc>200</rc>"
                + "<room><rid>4</rid><device><did>11</did><state>1</state><level>60</level></device>"
                + "<device><did>12</did><state>0</state><level>0</level></device></room>"
                + "<room><rid>5</rid><device><did>21</did><state>1</state><level>100</level></device>"
                + "<device><did>22</did><state>1</state><level>20</level></device></room></gip>";
        // The MAC given here becomes the suffix of every light identifier, as in
        // "11@aa:bb:cc:dd:ee:01".
        LmfTcpBridge bridge = new LmfTcpBridge(address(), "tok", "aa:bb:cc:dd:ee:01");

        assertTrue(connect(bridge));

        // The token from the bridge is sent inside the XML of the data parameter of the
        // RoomGetCarousel command.
        assertTrue(lastQuery.startsWith("cmd=RoomGetCarousel&data=<gip><version>1</version><token>tok</token>"));
        // The lights are keyed by identifier so the checks do not depend on the order getLights
        // returns.
        Map<String, LmfTcpLight> lights = new HashMap<>();
        for (LmfLight light : bridge.getLights()) {
            lights.put(light.getIdentifier(), (LmfTcpLight) light);
        }
        assertEquals(4, lights.size());
        LmfTcpLight first = lights.get("11@aa:bb:cc:dd:ee:01");
        assertEquals(4, first.getRoomId());
        assertTrue(first.getLightState().isOn());
        // 153 is 60 percent of 255, so level 60 shows up in the red channel scaled to 255.
        assertEquals(153, first.getLightState().getColor().getRed());
        // State 0 means off, even though the device is still listed.
        assertFalse(lights.get("12@aa:bb:cc:dd:ee:01").getLightState().isOn());
        assertEquals(5, lights.get("22@aa:bb:cc:dd:ee:01").getRoomId());
    }

    @Test
    public void refusedTokenIsAConnectionError() {
        // Only the return code differs from a good reply: there are no rooms and an rc of 401.
        reply = "<gip><version>1</version><rc>401</rc></gip>";
        LmfTcpBridge bridge = new LmfTcpBridge(address(), "wrong", "aa:bb:cc:dd:ee:02");

        assertFalse(connect(bridge));
        assertFalse(bridge.getIsConnected());
        // A refused bridge gets no lights.
        assertTrue(bridge.getLights().isEmpty());
    }

    private static String address() {
        // Host and port only, without a scheme, matching the address argument that LmfTcpBridge
        // takes.
        return "127.0.0.1:" + gateway.getAddress().getPort();
    }

    /** Connects through the gateway SDK and waits for its answer: true when connected. */
    private static boolean connect(LmfTcpBridge bridge) {
        // Collects the callback outcomes; only the first one is read.
        final ArrayList<Boolean> result = new ArrayList<>();
        LmfTcpSDK.getInstance().connect(new ArrayList<LmfBridge>(Collections.singletonList(bridge)), new LmfManufacturerSDKListener() {
            @Override
            public void onBridgeConnected(LmfBridge connected) {
                result.add(true);
            }

            @Override
            public void onBridgeConnectionError(LmfBridge failed) {
                result.add(false);
            }
        });
        // Wall-clock limit of ten seconds on the wait for a callback.
        long end = System.currentTimeMillis() + 10000;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            // Callbacks posted to the paused Robolectric main looper run only when it is idled
            // here.
            shadowOf(getMainLooper()).idle();
            // Gives the SDK's network threads a chance to run between looper passes.
            Thread.yield();
        }
        // Fails with a message when neither callback ran within the ten seconds.
        assertFalse("no answer from the gateway SDK", result.isEmpty());
        return result.get(0);
    }
}
