/*
 * Keeps the user's saved home Wi-Fi name in SecureStore and compares it with the network the
 * device is on, to decide whether the local server route may be used. current reads the SSID only
 * with fine location permission on a non-VPN Wi-Fi network. Every read that fails becomes an empty
 * string, which HomeWifiPolicy treats as "not saved" or "not on it".
 */
package com.branovan.onestop.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;

import org.json.JSONObject;

final class HomeWifi {
    private final Context context;
    private final ConnectivityManager connectivity;
    private final SecureStore secure;

    HomeWifi(Context context, SecureStore secure) {
        this.context = context;
        this.secure = secure;
        connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns "" when permission is missing, the active network is not Wi-Fi, a VPN runs over it,
     * or anything throws. Otherwise it returns the SSID with its surrounding quotes removed.
     */
    String current() {
        try {
            if (!permitted()) return "";
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(
                    connectivity.getActiveNetwork());
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "";
            WifiManager manager = (WifiManager)
                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager == null ? null : manager.getConnectionInfo();
            return HomeWifiPolicy.name(wifiInfo == null ? null : wifiInfo.getSSID());
        } catch (Exception ignored) {
            return "";
        }
    }

    String saved() {
        try {
            return secure.get("home-wifi-name");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A failed read of the stored local address counts as no address configured, so the decision
     * falls to the saved name and whether the server address is remote.
     */
    boolean localAllowed(String currentServer) {
        String saved = saved();
        String configuredAddress;
        try {
            configuredAddress = secure.get("local-address");
        } catch (Exception ignored) {
            configuredAddress = "";
        }
        return HomeWifiPolicy.localAllowed(saved, current(),
                ConnectionPolicy.remoteAddress(currentServer), configuredAddress);
    }

    /**
     * Refuses to store an empty name, because an empty saved value means no home network.
     */
    void remember() throws Exception {
        String name = current();
        if (name.isEmpty()) {
            throw new IOException("Home Wi-Fi was not saved. Android needs precise "
                    + "location permission and Location enabled to read the current "
                    + "Wi-Fi name. You can continue using the server's external address.");
        }
        secure.put("home-wifi-name", name);
    }

    void forget() throws Exception {
        secure.put("home-wifi-name", "");
    }

    JSONObject info(JSONObject value) throws Exception {
        String saved = saved();
        // The SSID is read only when a home network is saved; otherwise currentWifiName is
        // reported as empty.
        String current = saved.isEmpty() ? "" : current();
        return value
                .put("homeWifiSaved", !saved.isEmpty())
                .put("homeWifiName", saved)
                .put("currentWifiName", current)
                .put("homeWifiMatches", !saved.isEmpty() && saved.equals(current))
                .put("homeWifiPermissionGranted", permitted());
    }
}
