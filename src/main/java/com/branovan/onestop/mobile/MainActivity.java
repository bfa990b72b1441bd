/*
 * The app's start. It fills the fields from SecureStore, joins ServerDiscovery to the stored
 * server and redraws the status when discovery verifies a route. Connect stores the server and its
 * LAN address, reconfigures discovery and loads the server's answer through LocalServerRoute;
 * Remember and Forget save or clear the home Wi-Fi. Loads run through MusicBrowserLoader, and a
 * newer Connect or a destroyed activity makes an older load stale.
 */
package com.branovan.onestop.mobile;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Runnable redraw = this::redraw;
    private SecureStore secure;
    private HomeWifi wifi;
    private NetworkConnection connection;
    private ServerDiscovery discovery;
    private EditText server;
    private EditText localAddress;
    private TextView status;
    /** The last answer or error, shown above the status lines. */
    private String answer = "";
    private volatile int request;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        server = findViewById(R.id.server);
        localAddress = findViewById(R.id.local_address);
        status = findViewById(R.id.status);
        try {
            secure = new SecureStore(this);
            wifi = new HomeWifi(this, secure);
            connection = NetworkConnection.shared(this);
            discovery = ServerDiscovery.shared(this);
            String stored = secure.get("server");
            String storedAddress = secure.get("local-address");
            server.setText(stored);
            localAddress.setText(storedAddress);
            if (!stored.isEmpty()) discovery.configure(stored, storedAddress);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        discovery.addListener(redraw);
        findViewById(R.id.connect).setOnClickListener(view -> connect());
        findViewById(R.id.remember).setOnClickListener(view -> remember(false));
        findViewById(R.id.forget).setOnClickListener(view -> forget());
        redraw();
    }

    @Override protected void onDestroy() {
        discovery.removeListener(redraw);
        background.shutdown();
        super.onDestroy();
    }

    private void connect() {
        String url;
        String address = localAddress.getText().toString().trim();
        try {
            url = ServerPolicy.normalize(server.getText().toString());
            // Under discovery's lock, so a finishing check of the old server can't store its
            // address over this one.
            synchronized (discovery) {
                secure.put("server", url);
                secure.put("local-address", address);
            }
        } catch (Exception error) {
            show(ConnectionFailure.message(error));
            return;
        }
        discovery.configure(url, address);
        int current = ++request;
        MusicBrowserLoader.run(background, getMainExecutor(),
                () -> current == request && !isDestroyed(),
                () -> LocalServerRoute.get(url + "/"),
                (value, error) -> show(error == null
                        ? getString(R.string.answer, value, discovery.hasVerifiedRoute())
                        : ConnectionFailure.message(error)));
    }

    /** Without location permission it asks first, and tries again once answered. */
    private void remember(boolean asked) {
        if (!asked && !wifi.permitted()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        MusicBrowserLoader.run(background, getMainExecutor(), () -> !isDestroyed(),
                () -> { wifi.remember(); return null; },
                (value, error) -> {
                    if (error != null) answer = ConnectionFailure.message(error);
                    discovery.refresh();
                    redraw();
                });
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        remember(true);
    }

    private void forget() {
        try {
            wifi.forget();
        } catch (Exception error) {
            answer = ConnectionFailure.message(error);
        }
        discovery.refresh();
        redraw();
    }

    private void show(String text) {
        answer = text;
        redraw();
    }

    private void redraw() {
        StringBuilder text = new StringBuilder(answer);
        try {
            JSONObject info = wifi.info(new JSONObject()
                    .put("localRoutingAllowed", connection.localAllowed())
                    .put("homeRouteInUse", connection.home()));
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                text.append('\n').append(key).append(": ").append(info.get(key));
            }
        } catch (Exception error) {
            text.append('\n').append(ConnectionFailure.message(error));
        }
        status.setText(text);
    }
}
