/*
 * Settings of the server stand-ins (stubs/servers, test scope; used by the cloud, gateway and FTP
 * stand-ins): where their data lie, where they listen, and their TLS certificate. Every value is a
 * system property with a loopback default, so tests and the start command pass no addresses:
 *   standins.dir                                     data folder (default stubs/servers/standins, from the project root)
 *   standins.gateway.address / .port                 127.0.0.3 / 443
 *   standins.cloud.address, .http.port, .https.port  127.0.0.1, 80, 443
 *   standins.ftp.address / .port                     127.0.0.1 / 21
 *   standins.keystore.password                       password of tls/standins.p12 (default "standins")
 */
package standins.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInSettings {

    private StandInSettings() {
    }

    /** A file or folder of the stand-ins' data, e.g. dataFile("gateway/gateway.json"). */
    public static File dataFile(String relative) {
        return new File(System.getProperty("standins.dir", "stubs/servers/standins"), relative);
    }

    /** A listen address from two settings, e.g. ("standins.gateway.address", "127.0.0.3", "standins.gateway.port", 443). */
    public static InetSocketAddress address(String addressKey, String defaultAddress, String portKey, int defaultPort)
            throws IOException {
        return new InetSocketAddress(InetAddress.getByName(System.getProperty(addressKey, defaultAddress)),
                Integer.getInteger(portKey, defaultPort));
    }

    /** TLS server context with the stand-ins' self-signed certificate (tls/standins.p12). */
    public static SSLContext serverTls() throws IOException {
        char[] password = System.getProperty("standins.keystore.password", "standins").toCharArray();
        try (InputStream in = new FileInputStream(dataFile("tls/standins.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            // Under Robolectric, Conscrypt becomes the first security provider once a test runs, and
            // the JDK's TLS then fails to set up its tables (Conscrypt has no binary-field curves).
            // So the server takes Conscrypt's TLS when it is there, and otherwise sets up the JDK's
            // TLS now by making one engine, before a test may put Conscrypt first.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("stand-in keystore: " + e, e);
        }
    }
}
