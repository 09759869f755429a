/*
 * Asks the application context's ConnectivityManager whether the active network is connected.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordavia.sling.UtterApp;

/**
 * Network state checks.
 */
public class NetworkUtils {

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, just like having no active network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
