/*
 * Returns an identifier for this install. It uses the system ANDROID_ID when there is one,
 * otherwise a random UUID stored under DEVICE_ID in Preferences so later calls return the same
 * value.
 */
package com.dordavia.sling.util;

import android.provider.Settings;

import com.dordavia.sling.UtterApp;

import java.util.UUID;

/**
 * Identity of this device, sent with the login requests.
 */
public class DeviceInfo {

    /**
     * The ANDROID_ID, or a random id generated once and kept in the settings when there is none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(UtterApp.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isEmpty(id)) {
            // A fallback id generated earlier is reused, so the id stays fixed until the
            // preferences are cleared.
            id = Preferences.getInstance().getString("DEVICE_ID", "");
            if (StringUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                Preferences.getInstance().putString("DEVICE_ID", id);
            }
        }
        return id;
    }
}
