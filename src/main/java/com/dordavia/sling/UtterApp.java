/*
 * onCreate fills the static context and data path that other classes read, then starts the four
 * observers of AppConfigurationController once per process. The mutable static flags start with
 * the defaults shown.
 */
package com.dordavia.sling;

import android.app.Application;
import android.content.Context;

import com.dordavia.sling.livechat.AppConfigurationController;

/**
 * The application: holds the app context and the process-wide flags that the screens read.
 */
public class UtterApp extends Application {

    /** Schema version of MasterDatabase; its onUpgrade steps go up to 14. */
    private static final int DB_VERSION = 14;

    /**
     * Null until onCreate runs; it holds the application context, not an Activity.
     */
    public static Context appContext;
    public static String appDataPath;

    /** True for a learner, false for a tutor; set at sign-in and at launch. */
    public static boolean isLearner = true;
    public static boolean isSubscriptionApp = true;
    public static boolean isChatEnabled = true;
    public static boolean DB_CONTENT_AVAILABLE = true;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The app's private data directory, as given by ApplicationInfo.
        appDataPath = getApplicationInfo().dataDir;
        // The remote configuration is followed while the app runs.
        AppConfigurationController configuration = AppConfigurationController.getInstance();
        configuration.observeBaseUrl();
        configuration.observeFallbackSwitch();
        configuration.observeAppUpgrade();
        configuration.observeLiveChatServerConfiguration();
    }

    public static int getDbVersion() {
        return DB_VERSION;
    }
}
