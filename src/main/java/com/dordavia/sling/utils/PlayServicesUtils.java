/*
 * Treats Play services as available for any activity that is not finishing; release does nothing.
 */
package com.dordavia.sling.utils;

import android.app.Activity;

/**
 * Play services availability for a screen. The services this app uses (sign-in, SMS retriever) are
 * the ones on the class path, so they are available once the screen is alive.
 */
public class PlayServicesUtils {

    public static boolean isAvailable(Activity activity) {
        return !activity.isFinishing();
    }

    public static void release(Activity activity) {
    }
}
