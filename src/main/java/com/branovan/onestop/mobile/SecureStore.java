/*
 * Keeps the app's settings ("server", "local-address", "home-wifi-name") in its private storage,
 * so they survive a new SecureStore on the same context. A key never stored reads as "".
 */
package com.branovan.onestop.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

final class SecureStore {
    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
    }

    String get(String key) throws Exception {
        return preferences.getString(key, "");
    }

    void put(String key, String value) throws Exception {
        if (!preferences.edit().putString(key, value).commit()) {
            throw new IOException("The setting could not be saved. Please try again.");
        }
    }
}
