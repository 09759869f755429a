// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): no crash reporting service here,
// it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.d("Crashlytics", "user " + userIdentifier);
    }
}
