/*
 * Reads the stored upgrade configuration from Preferences as a JSON object on every call and
 * answers from it: whether this install must upgrade, and the message and link to show. A missing
 * or unparseable configuration means no forced upgrade and empty texts.
 */
package com.dordavia.sling.utils;

import android.content.pm.PackageManager;

import com.common.framework.logging.Logger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The forced-upgrade check, against the remote configuration node appUpgrade that
 * AppConfigurationController stores in KEY_APP_UPGRADE_RESPONSE:
 * {minVersionCode, upgradeMessage, upgradeUrl}.
 */
public class AppVersionUtils {

    /** True when this app's version code is below the lowest one the service still supports. */
    public static boolean isUpgradeRequired() {
        JsonObject upgrade = getUpgradeResponse();
        // No stored response, bad JSON or a missing minVersionCode all mean no forced upgrade.
        if (upgrade == null || upgrade.get("minVersionCode") == null) {
            return false;
        }
        try {
            int versionCode = UtterApp.appContext.getPackageManager()
                    .getPackageInfo(UtterApp.appContext.getPackageName(), 0).versionCode;
            // For example, installed version 41 against minVersionCode 42 requires an upgrade,
            // while 42 does not.
            return versionCode < upgrade.get("minVersionCode").getAsInt();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(6, "AppVersionUtils", "isUpgradeRequired : " + e.getMessage());
            return false;
        }
    }

    public static String getUpgradeMessage() {
        return getField("upgradeMessage");
    }

    /** The store page to upgrade from; empty when the configuration names none. */
    public static String getUpgradeUrl() {
        return getField("upgradeUrl");
    }

    private static String getField(String name) {
        JsonObject upgrade = getUpgradeResponse();
        JsonElement value = upgrade != null ? upgrade.get(name) : null;
        // A missing or JSON-null field gives "" rather than null, so callers can show it without a
        // check.
        return value != null && !value.isJsonNull() ? value.getAsString() : "";
    }

    private static JsonObject getUpgradeResponse() {
        // A missing key passes null to fromJson, which then returns null.
        return JsonUtils.fromJson(Preferences.getInstance().getString("KEY_APP_UPGRADE_RESPONSE", null), JsonObject.class);
    }
}
