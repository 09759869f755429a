package com.dordavia.sling.livechat;

import android.os.Looper;

import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.utils.AppVersionUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationControllerTest {

    @Test
    public void remoteConfigurationIsStoredAndAnUpgradeIsNoticed() {
        AppConfigurationController controller = AppConfigurationController.getInstance();
        controller.observeBaseUrl();
        controller.observeFallbackSwitch();
        controller.observeAppUpgrade();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://localhost:8089/", Preferences.getInstance().getString("BASE_URL", null));
        assertTrue(Preferences.getInstance().getBoolean("IS_FALLBACK_ENABLED", false));
        assertFalse(AppVersionUtils.isUpgradeRequired());

        DatabaseReference minVersion = FirebaseDatabase.getInstance().getReference().child("6/production/appUpgrade/minVersionCode");
        minVersion.setValue(1000);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(AppVersionUtils.isUpgradeRequired());
        } finally {
            minVersion.setValue(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
