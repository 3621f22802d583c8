/*
 * Builds an Apache HttpClient whose connection manager serves plain http on port 80 and https on
 * port 443, the latter through a socket factory backed by its own TLS context. createInstance
 * wires TrustAllSocketFactory into a SchemeRegistry and passes both to a
 * ThreadSafeClientConnManager, so one client can be shared by several threads.
 */
package com.teltabex.sdk.lib.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the Apache HttpClient of VenueConnection (gateway commands and profile downloads). Over
 * https it trusts every certificate and every host name, like the app's TrustAllHttpTask client.
 */
public class InsecureHttpsClient {

    public static HttpClient createInstance() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store; the superclass constructor needs a
            // loaded KeyStore, and an empty one is enough because both createSocket overrides take
            // their sockets from the subclass's own context.
            trustStore.load(null, null);
            SSLSocketFactory sslSocketFactory = new TrustAllSocketFactory(trustStore);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));
            // The same params object configures both the connection manager and the client.
            return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        } catch (Exception e) {
            // Any checked key store or SSL setup exception reaches the caller as an unchecked
            // RuntimeException, so no half-built client is returned.
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens its sockets from an SSL context whose trust manager accepts every certificate chain.
     */
    private static class TrustAllSocketFactory extends SSLSocketFactory {
        /**
         * getInstance throws a checked exception here, which the constructor's throws Exception
         * clause allows; the field is set after super returns and before init runs.
         */
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustAllSocketFactory(KeyStore trustStore) throws Exception {
            super(trustStore);
            TrustManager trustAll = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
            };
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket; autoClose decides whether closing the
            // TLS socket also closes the one beneath it.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
