/*
 * String checks, cleaning and price formatting, plus a process-wide id generator and the mapping
 * from ConnectionState to a message resource.
 */
package com.dordavia.sling.util;

import com.dordavia.sling.bd.R;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Holds the last id handed out, starting at 0, so the first id is simply the current time.
     */
    private static final AtomicLong lastUniqueId = new AtomicLong();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * A positive id, unique within this process and increasing with time.
     */
    public static long generateUniqueId() {
        // A compare-and-set loop. The next id is the current time or one more than the last id,
        // whichever is larger, and a thread that loses the race retries. Two calls in the same
        // millisecond t give t and t+1.
        while (true) {
            long last = lastUniqueId.get();
            long next = Math.max(System.currentTimeMillis(), last + 1);
            if (lastUniqueId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    /**
     * Lower case, with every character that is not a letter, digit or space turned into a space.
     */
    public static String sanitize(String s) {
        if (s == null) {
            return "";
        }
        // Locale.ROOT keeps lower-casing independent of the device language. For example,
        // "Hi-There!" gives "hi there ", with the trailing space kept.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N} ]", " ");
    }

    /**
     * Runs of white space folded into one space, trimmed.
     */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // For example, "  a \t b  " gives "a b".
        return s.trim().replaceAll("\\s+", " ");
    }

    public static String formatPrice(String amount) {
        // Double.parseDouble throws NumberFormatException for text that is not a number and
        // NullPointerException for null.
        return formatPrice(Double.parseDouble(amount));
    }

    /**
     * Whole amounts without decimals, others with two.
     */
    public static String formatPrice(double amount) {
        // Comparing with rint picks out whole amounts, so 12.0 gives "12" and 12.5 gives "12.50".
        // The decimal separator follows the default locale.
        if (amount == Math.rint(amount)) {
            return String.valueOf((long) amount);
        }
        return new DecimalFormat("0.00").format(amount);
    }

    /**
     * The string resource that tells the user the connection state.
     */
    public static int getConnectionStateMessage(ConnectionState state) {
        switch (state) {
            case CONNECTING:
                return R.string.msg_connecting;
            case CONNECTED:
            case RECONNECTED:
                return R.string.msg_connected;
            case CONFLICT:
                return R.string.msg_connection_conflict;
            // DISCONNECTING and DISCONNECTED both fall through to the not-connected message.
            default:
                return R.string.msg_not_connected_to_internet;
        }
    }
}
