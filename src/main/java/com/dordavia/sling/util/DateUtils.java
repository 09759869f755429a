/*
 * Static helpers that turn millisecond times into day counts, formatted dates and minute:second
 * durations.
 */
package com.dordavia.sling.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration formatting.
 */
public class DateUtils {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Whole days (24 h periods) from fromMs to toMs. */
    public static int daysBetween(long fromMs, long toMs) {
        // Long division truncates toward zero: 36 h gives 1, and -36 h gives -1.
        return (int) ((toMs - fromMs) / DAY_MS);
    }

    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** "mm:ss", e.g. 65000 gives "01:05". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not capped at 59, e.g. 3,725,000 ms gives "62:05". Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int toSeconds(long millis) {
        return (int) (millis / 1000);
    }
}
