/*
 * Reports whether UtterApp marks the content database as available, by reading its static flag.
 */
package com.dordavia.sling.utils;

import com.dordavia.sling.UtterApp;

public class AppUtils {

    /** True once the app's content database is in place (a lost session then goes to login). */
    public static boolean isAppActive() {
        return UtterApp.DB_CONTENT_AVAILABLE;
    }
}
