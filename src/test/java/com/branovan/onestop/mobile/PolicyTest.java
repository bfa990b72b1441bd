/*
 * Plain JUnit tests of the decision helpers, each a fixed table of inputs and expected answers.
 * They cover which literals count as private IPv4, which server URLs are remote and how a typed
 * server becomes an HTTPS URL. They also cover the same-network and home-Wi-Fi rules, user
 * messages for failures, and how MusicBrowserLoader reports a result, a stale load and a refused
 * task.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class PolicyTest {
    @Test public void privateAddressKeepsOnlyPrivateIpv4Literals() throws Exception {
        assertEquals("", LocalServerRoute.privateAddress(""));
        assertEquals("10.0.0.1", LocalServerRoute.privateAddress("10.0.0.1"));
        assertEquals("172.31.255.255", LocalServerRoute.privateAddress("172.31.255.255"));
        // The leading zero parses as 1, and getHostAddress prints the dotted form without it, so
        // the result differs from the input.
        assertEquals("192.168.1.9", LocalServerRoute.privateAddress("192.168.01.9"));
        for (String refused : new String[] {"172.32.0.1", "8.8.8.8", "127.0.0.1", "10.0.0.256",
                "10.0.0", "localhost", "home.example"}) {
            assertThrows(refused, UnknownHostException.class,
                    () -> LocalServerRoute.privateAddress(refused));
        }
    }

    @Test public void remoteAddressIsFalseOnlyForPrivateHosts() {
        // Only a private IPv4 host gives an empty result, so only this case is not remote.
        assertFalse(ConnectionPolicy.remoteAddress("https://192.168.1.9:8443"));
        // localhost is a name, not a literal, so privateAddress throws and the catch returns true.
        assertTrue(ConnectionPolicy.remoteAddress("https://localhost:8443"));
        assertTrue(ConnectionPolicy.remoteAddress("https://8.8.8.8"));
        // The space makes the URI constructor throw, and null makes it throw too; both fall into
        // the catch and read as remote.
        assertTrue(ConnectionPolicy.remoteAddress("not a url"));
        assertTrue(ConnectionPolicy.remoteAddress(null));
    }

    @Test public void normalizeMakesAnHttpsUrlOrRefuses() throws Exception {
        assertEquals("https://example.com", ServerPolicy.normalize(" example.com/ "));
        assertEquals("https://localhost:8443", ServerPolicy.normalize("https://localhost:8443"));
        assertEquals("Enter your server's HTTPS address.",
                assertThrows(Exception.class, () -> ServerPolicy.normalize("  ")).getMessage());
        assertEquals("The server address must start with https://.",
                assertThrows(Exception.class, () -> ServerPolicy.normalize("http://example.com")).getMessage());
        assertEquals("The server address has no host name.",
                assertThrows(Exception.class, () -> ServerPolicy.normalize("https:///path")).getMessage());
    }

    @Test public void localNetworkPolicy() {
        assertTrue(LocalNetworkPolicy.sameNetwork(true, "10.77.0.5", 24, "10.77.0.1"));
        assertFalse(LocalNetworkPolicy.sameNetwork(true, "10.77.0.5", 24, "10.77.1.1"));
        assertTrue(LocalNetworkPolicy.sameNetwork(true, "10.77.0.5", 32, "10.77.0.5"));
        assertFalse(LocalNetworkPolicy.sameNetwork(true, "10.77.0.5", 32, "10.77.0.4"));
        assertTrue(LocalNetworkPolicy.sameNetwork(true, "10.0.0.1", 1, "10.255.0.1"));
        // Prefixes 0 and 33 are expected false, as are a false first argument, an empty local
        // address and a public 8.8.8.x pair.
        assertFalse(LocalNetworkPolicy.sameNetwork(true, "10.0.0.1", 0, "10.0.0.1"));
        assertFalse(LocalNetworkPolicy.sameNetwork(true, "10.0.0.1", 33, "10.0.0.1"));
        assertFalse(LocalNetworkPolicy.sameNetwork(false, "10.0.0.1", 24, "10.0.0.2"));
        assertFalse(LocalNetworkPolicy.sameNetwork(true, "", 24, "10.0.0.2"));
        assertFalse(LocalNetworkPolicy.sameNetwork(true, "8.8.8.1", 24, "8.8.8.8"));
        assertTrue(LocalNetworkPolicy.canVerifyConfiguredAddress(true, "10.77.0.1"));
        assertFalse(LocalNetworkPolicy.canVerifyConfiguredAddress(false, "10.77.0.1"));
        assertFalse(LocalNetworkPolicy.canVerifyConfiguredAddress(true, ""));
        assertFalse(LocalNetworkPolicy.canVerifyConfiguredAddress(true, "8.8.8.8"));
    }

    @Test public void homeWifiPolicy() {
        // Surrounding quotes are stripped, a lone quote stays as it is, and "<unknown ssid>" and
        // null both read as no name.
        assertEquals("Home", HomeWifiPolicy.name("\"Home\""));
        assertEquals("\"", HomeWifiPolicy.name("\""));
        assertEquals("", HomeWifiPolicy.name("<unknown ssid>"));
        assertEquals("", HomeWifiPolicy.name(null));
        assertTrue(HomeWifiPolicy.localAllowed("Home", "Home", true, ""));
        assertFalse(HomeWifiPolicy.localAllowed("Home", "Cafe", false, "10.0.0.1"));
        assertFalse(HomeWifiPolicy.localAllowed("Home", "", true, ""));
        assertTrue(HomeWifiPolicy.localAllowed("", "", false, ""));
        assertTrue(HomeWifiPolicy.localAllowed("", "", true, "10.0.0.1"));
        assertFalse(HomeWifiPolicy.localAllowed("", "", true, ""));
    }

    @Test public void connectionFailureMessages() {
        // Each failure is wrapped in an IOException, so the expected message depends on the cause,
        // not the outer type.
        assertTrue(ConnectionFailure.message(new IOException(new SSLHandshakeException("x")))
                .startsWith("The server's secure connection"));
        assertTrue(ConnectionFailure.message(new IOException(new UnknownHostException("x")))
                .startsWith("The server address could not be found"));
        assertTrue(ConnectionFailure.message(new IOException(new ConnectException("x")))
                .startsWith("Could not reach your server"));
        // An IOException with no cause keeps its own message.
        assertEquals("own words", ConnectionFailure.message(new IOException("own words")));
        assertEquals("Device operation failed. Please try again.", ConnectionFailure.message(null));
        assertEquals("Device operation failed. Please try again.",
                ConnectionFailure.message(new SelfCaused()));
    }

    /** An error whose cause is itself, so the walk must stop. */
    private static final class SelfCaused extends Exception {
        @Override public synchronized Throwable getCause() { return this; }
    }

    @Test public void musicBrowserLoader() {
        List<Object> results = new ArrayList<>();
        // Runnable::run for both executors makes the loader run inline, so each result is in the
        // list before the next call.
        MusicBrowserLoader.run(Runnable::run, Runnable::run, () -> true, () -> "value",
                (value, error) -> results.add(value));
        // A false freshness check should still call back, with a CancellationException as the
        // error.
        MusicBrowserLoader.run(Runnable::run, Runnable::run, () -> false, () -> "stale",
                (value, error) -> results.add(error));
        // An executor that refuses the task should report the RejectedExecutionException through
        // the callback, not throw it to the caller.
        MusicBrowserLoader.run(task -> { throw new RejectedExecutionException(); }, Runnable::run,
                () -> true, () -> "refused", (value, error) -> results.add(error));
        assertEquals("value", results.get(0));
        assertTrue(results.get(1) instanceof CancellationException);
        assertTrue(results.get(2) instanceof RejectedExecutionException);
    }
}
