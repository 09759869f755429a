/*
 * A lazily created singleton around one private SharedPreferences file, opened with UtterApp's
 * application context so it can be fetched from anywhere once that context is set. Getters return
 * the given default for a missing key. Setters write with apply, which updates memory at once and
 * saves to disk in the background.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavia.sling.UtterApp;

/**
 * The app's key/value settings, kept in SharedPreferences.
 */
public class Preferences {

    private static final String PREFS_NAME = "sling_preferences";

    private static Preferences instance;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that threads racing on the first call still get one instance.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(UtterApp.appContext);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        // Reading a key that was stored under another type throws ClassCastException. The same
        // holds for the other getters.
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
