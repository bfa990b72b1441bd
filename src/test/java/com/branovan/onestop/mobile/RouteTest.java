/*
 * Calls LocalServerRoute's static methods directly against the stub server: identity checks at the
 * LAN address, and get taking, leaving and returning to the LAN route.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LocalServerRoute against the stub home server: 10.77.0.1 is its LAN address, 127.0.0.1 its remote one. */
public class RouteTest {
    private static HttpsServer server;

    @BeforeClass public static void start() throws Exception { server = HomeServer.start(); }

    @AfterClass public static void stop() { server.stop(0); }

    @Test public void verifyIdentityChecksTheOriginsCertificateAtTheAddress() throws Exception {
        LocalServerRoute.verifyIdentity("https://localhost:8443", "10.77.0.1");
        assertThrows(SSLPeerUnverifiedException.class,
                () -> LocalServerRoute.verifyIdentity("https://home.example:8443", "10.77.0.1"));
    }

    @Test public void requestsTakeTheLanRouteFallBackAndRetry() throws Exception {
        LocalServerRoute.setLocalNetwork(true);
        LocalServerRoute.configure("https://localhost:8443", "10.77.0.1");
        assertEquals("10.77.0.1", LocalServerRoute.get("https://localhost:8443/"));
        LocalServerRoute.configure("https://localhost:8443", "10.77.0.2");
        assertEquals("127.0.0.1", LocalServerRoute.get("https://localhost:8443/"));
        // Restoring the good address is not enough; localFailed stays set until retryLocal clears
        // it.
        LocalServerRoute.configure("https://localhost:8443", "10.77.0.1");
        assertEquals("127.0.0.1", LocalServerRoute.get("https://localhost:8443/"));
        LocalServerRoute.retryLocal();
        assertEquals("10.77.0.1", LocalServerRoute.get("https://localhost:8443/"));
        // The flag is static and shared across test classes, so it is turned off again.
        LocalServerRoute.setLocalNetwork(false);
    }
}
