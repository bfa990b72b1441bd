/*
 * Process-wide view of the connection: whether the saved home Wi-Fi and server allow the local
 * route (recomputed by refresh), and whether the verified home route is in use.
 */
package com.branovan.onestop.mobile;

import android.content.Context;

final class NetworkConnection {
    private static NetworkConnection shared;

    private final SecureStore secure;
    private final HomeWifi wifi;
    private volatile boolean local;
    private volatile boolean home;

    static synchronized NetworkConnection shared(Context context) throws Exception {
        if (shared == null) shared = new NetworkConnection(context.getApplicationContext());
        return shared;
    }

    private NetworkConnection(Context context) {
        secure = new SecureStore(context);
        wifi = new HomeWifi(context, secure);
    }

    /** Any error while reading the settings means local routing is not allowed. */
    void refresh() {
        try {
            local = wifi.localAllowed(secure.get("server"));
        } catch (Exception ignored) {
            local = false;
        }
    }

    boolean localAllowed() { return local; }

    void home(boolean value) { home = value; }

    boolean home() { return home; }
}
