/*
 * Clamps any priority into Log's range and puts a default tag and the text null in place of null
 * inputs before printing.
 */
package com.common.framework.logging;

import android.util.Log;

/**
 * The app's logger; writes to android.util.Log with its priorities (2 VERBOSE to 7 ASSERT).
 */
public class Logger {

    private static final String DEFAULT_TAG = "Sling";

    public static void log(int priority, String tag, String msg) {
        // For example, 0 becomes 2 (VERBOSE), 9 becomes 7 (ASSERT), and 3 stays DEBUG.
        int level = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, priority));
        Log.println(level, tag == null ? DEFAULT_TAG : tag, msg == null ? "null" : msg);
    }

    public static void log(int priority, String msg) {
        log(priority, DEFAULT_TAG, msg);
    }
}
