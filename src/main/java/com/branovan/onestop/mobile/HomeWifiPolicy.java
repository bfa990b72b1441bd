/*
 * Pure rules for home Wi-Fi: they clean a reported SSID, and they use the saved name, the current
 * SSID and the kind of server to decide whether local routing is allowed.
 */
package com.branovan.onestop.mobile;

import android.net.wifi.WifiManager;

public final class HomeWifiPolicy {
    public static String name(String ssid) {
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
        // A quoted name such as "Home" loses its quotes; a lone quote character is shorter than 2
        // and is kept as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean localAllowed(String saved, String currentSsid, boolean remoteServer) {
        if (saved.isEmpty()) return !remoteServer;
        return !currentSsid.isEmpty() && saved.equals(currentSsid);
    }

    public static boolean localAllowed(String saved, String currentSsid, boolean remoteServer,
            String configuredLocalAddress) {
        if (saved.isEmpty()) {
            return !remoteServer
                    || LocalNetworkPolicy.canVerifyConfiguredAddress(true, configuredLocalAddress);
        }
        return localAllowed(saved, currentSsid, remoteServer);
    }
}
