package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * MainActivity under Robolectric, with the stub home server at 10.77.0.1 (LAN) and 127.0.0.1
 * (remote); Robolectric's shadows stand in for Wi-Fi, the default network and mDNS.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The origin the stub server's certificate is valid for; RouteTest shows verifyIdentity
     * refusing another host name at the same address.
     */
    private static final String ORIGIN = "https://localhost:8443";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private HttpsServer server;
    private SecureStore secure;
    private MainActivity activity;

    @Before public void start() throws Exception {
        server = HomeServer.start();
        secure = new SecureStore(context);
        wifi(true);
        link("10.77.0.5/24");
    }

    /**
     * The shared instances live in static fields, so without the reflective reset a later test
     * would reuse this test's discovery, listeners and network state.
     */
    @After public void stop() throws Exception {
        ServerDiscovery.shared(context).close();
        for (Class<?> type : new Class<?>[] {ServerDiscovery.class, NetworkConnection.class}) {
            Field shared = type.getDeclaredField("shared");
            shared.setAccessible(true);
            shared.set(null, null);
        }
        server.stop(0);
    }

    /**
     * Typing a LAN address and pressing Connect should verify it, answer over it and keep it
     * stored under "local-address".
     */
    @Test public void connectVerifiesTheLanAddressAndUsesIt() throws Exception {
        launch();
        connect(ORIGIN, "10.77.0.1");
        until(() -> status().startsWith("Server answered"));
        assertTrue(status().startsWith("Server answered: 10.77.0.1\nVerified home route: true"));
        assertTrue(status().contains("homeRouteInUse: true"));
        assertEquals("10.77.0.1", secure.get("local-address"));
    }

    /**
     * With no LAN address and no saved home Wi-Fi there is nothing to verify, so the answer comes
     * back over the remote address.
     */
    @Test public void withoutLanAddressOrHomeWifiTheRequestGoesRemote() throws Exception {
        launch();
        connect(ORIGIN, "");
        until(() -> status().startsWith("Server answered"));
        assertTrue(status().startsWith("Server answered: 127.0.0.1\nVerified home route: false"));
    }

    /**
     * A blank server fails normalize before the synchronized block, so neither setting is written
     * even though a LAN address was typed.
     */
    @Test public void anEmptyServerIsRefusedAndNothingStored() throws Exception {
        launch();
        connect(" ", "10.77.0.1");
        assertTrue(status().startsWith("Enter your server's HTTPS address."));
        assertEquals("", secure.get("server"));
        assertEquals("", secure.get("local-address"));
    }

    /**
     * Each candidate misses on one condition (origin, port, subnet) until the last, so only the
     * last may become the route.
     */
    @Test public void mdnsServiceBecomesTheRouteOnlyWhenItMatches() throws Exception {
        NsdManager.DiscoveryListener browse = browseAtHome();
        // Another origin, another port, a link on another subnet; then the one that matches.
        String[][] candidates = {{"https://other.example:8443", "8443", "10.77.0.5/24"},
                {ORIGIN, "443", "10.77.0.5/24"}, {ORIGIN, "8443", "10.78.0.5/24"}, {ORIGIN, "8443", "10.77.0.5/24"}};
        for (String[] candidate : candidates) {
            // The link changes before the service is found, so each resolve is judged against that
            // candidate's subnet.
            link(candidate[2]);
            browse.onServiceFound(service());
            // Every onServiceFound adds a resolve listener, so the newest one is the one for this
            // candidate.
            List<NsdManager.ResolveListener> resolves = shadowOf(nsd()).getResolveListeners(service());
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setAttribute("origin", candidate[0]);
            resolved.setPort(Integer.parseInt(candidate[1]));
            resolved.setHost(InetAddress.getByName("10.77.0.1"));
            resolves.get(resolves.size() - 1).onServiceResolved(resolved);
            // The other-subnet candidate gets a second to act, and must still leave
            // "local-address" empty.
            if (candidate == candidates[2]) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("", secure.get("local-address"));
            }
        }
        // After the matching candidate the status shows the home route in use, the address is
        // stored, and a request really goes to 10.77.0.1.
        until(() -> status().contains("homeRouteInUse: true"));
        assertEquals("10.77.0.1", secure.get("local-address"));
        assertEquals("10.77.0.1", inBackground());
    }

    /**
     * The first click has no location permission, so it only requests it; the denied answer still
     * runs remember(true), which fails with the user-facing message.
     */
    @Test public void rememberNeedsLocationThenSavesAndForgetsTheWifi() throws Exception {
        launch();
        activity.findViewById(R.id.remember).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        until(() -> status().startsWith("Home Wi-Fi was not saved."));
        assertEquals("", secure.get("home-wifi-name"));
        // Granting the permission and joining "Home" lets the second click save the name without
        // asking again.
        homeWifi();
        activity.findViewById(R.id.remember).performClick();
        until(() -> status().contains("homeWifiMatches: true"));
        assertEquals("Home", secure.get("home-wifi-name"));
        // forget runs on the main thread, so its results can be checked at once without until.
        activity.findViewById(R.id.forget).performClick();
        assertEquals("", secure.get("home-wifi-name"));
        assertTrue(status().contains("homeWifiSaved: false"));
    }

    /**
     * Storing the server and LAN address before launch makes onCreate configure discovery, which
     * verifies the route on its own.
     */
    @Test public void leavingTheVerifiedNetworkSendsRequestsRemoteUntilBack() throws Exception {
        secure.put("server", ORIGIN);
        secure.put("local-address", "10.77.0.1");
        launch();
        until(() -> status().contains("homeRouteInUse: true"));
        // The LAN route fails once (the server is away), so requests go remote until a refresh.
        server.stop(0);
        assertThrows(ExecutionException.class, this::inBackground);
        // The LAN failure is remembered, so even with the server back the request goes remote.
        server = HomeServer.start();
        assertEquals("127.0.0.1", inBackground());
        // Switching to cellular and notifying the callbacks should drop the verified route, and
        // requests stay remote.
        wifi(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ServerDiscovery.shared(context).hasVerifiedRoute());
        assertEquals("127.0.0.1", inBackground());
        // Back on Wi-Fi the route verifies again and the LAN route is used once more.
        wifi(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServerDiscovery.shared(context).hasVerifiedRoute());
        assertEquals("10.77.0.1", inBackground());
    }

    @Test public void aRequestRightAfterConfigureWaitsForTheVerification() throws Exception {
        launch();
        secure.put("server", ORIGIN);
        secure.put("local-address", "10.77.0.1");
        ServerDiscovery.shared(context).configure(ORIGIN, "10.77.0.1");
        assertEquals("10.77.0.1", inBackground());
    }

    /**
     * After close, a found service and a new configure must register no resolve, leave no mDNS
     * browse, verify nothing and store nothing.
     */
    @Test public void afterCloseNothingChanges() throws Exception {
        NsdManager.DiscoveryListener browse = browseAtHome();
        ServerDiscovery discovery = ServerDiscovery.shared(context);
        discovery.close();
        browse.onServiceFound(service());
        discovery.configure(ORIGIN, "10.77.0.1");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nsd()).getResolveListeners(service()));
        assertNull(shadowOf(nsd()).getDiscoveryListeners("_https._tcp."));
        assertFalse(discovery.hasVerifiedRoute());
        assertEquals("", secure.get("local-address"));
    }

    /** Starts the app on the saved home Wi-Fi with a server but no LAN address, so it browses mDNS. */
    private NsdManager.DiscoveryListener browseAtHome() throws Exception {
        // Home Wi-Fi saved and a server with no LAN address is the setup in which discovery
        // browses _https._tcp.
        homeWifi();
        secure.put("home-wifi-name", "Home");
        secure.put("server", ORIGIN);
        launch();
        return shadowOf(nsd()).getDiscoveryListeners("_https._tcp.").get(0);
    }

    private NsdManager nsd() { return context.getSystemService(NsdManager.class); }

    /** A service with the name that ServerDiscovery browses for, for ORIGIN. */
    private static NsdServiceInfo service() throws Exception {
        // The name is "OneStop-" plus the first 12 hex digits of ORIGIN's SHA-256; %064x keeps
        // leading zeros, so those 12 digits stay fixed.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(ORIGIN.getBytes(StandardCharsets.UTF_8));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("OneStop-" + String.format("%064x", new BigInteger(1, digest)).substring(0, 12));
        found.setServiceType("_https._tcp.");
        return found;
    }

    /**
     * Replaces the active network's link properties with one address and prefix, which decides the
     * subnet a found service is checked against.
     */
    private void link(String address) {
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    }

    /**
     * setup takes the activity through create, start and resume; idling then runs what onCreate
     * posted.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String url, String address) {
        ((EditText) activity.findViewById(R.id.server)).setText(url);
        ((EditText) activity.findViewById(R.id.local_address)).setText(address);
        activity.findViewById(R.id.connect).performClick();
    }

    /** Switches the default network to Wi-Fi or to cellular, and tells the registered callbacks. */
    private void wifi(boolean on) {
        // Robolectric's NetworkInfo decides whether the default network reads as Wi-Fi or mobile.
        int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the network info alone notifies no one, so each registered callback is told by
        // hand that the network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    /** Location granted, on the Wi-Fi "Home". */
    private void homeWifi() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(
                new WifiInfo.Builder().setSsid("Home".getBytes(StandardCharsets.UTF_8)).build());
    }

    /** A request from a background thread, as the app's loads make it. */
    private String inBackground() throws Exception {
        // The request runs on its own thread because until idles the main looper meanwhile, which
        // a request that waits for discovery may depend on.
        FutureTask<String> request = new FutureTask<>(() -> LocalServerRoute.get(ORIGIN + "/"));
        new Thread(request).start();
        until(request::isDone);
        // A request that threw surfaces here as an ExecutionException wrapping its error.
        return request.get();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 20 ms each give about ten seconds; if the condition still fails, the final
        // assert reports the timeout.
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
