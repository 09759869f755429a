/*
 * Writes an upgrade block and a new base URL into the shared remote configuration tree and checks
 * that the running app picks up both. Endpoint URLs must be rebuilt on the new base, and a freshly
 * started walkthrough screen must show the upgrade message in its dialog. The finally block writes
 * back a zero minimum version, an empty message and the saved base URL, since the remote tree
 * outlives this test.
 */
package com.dordavia.sling.livechat;

import android.os.Looper;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.ui.ScrWalkThrough;
import com.dordavia.sling.util.Preferences;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationControllerTest {

    /** The running app follows changes of the remote configuration, which its start observes. */
    @Test
    public void changedRemoteConfigurationReachesTheRunningApp() {
        // Draining the main looper first lets startup work register its configuration observers
        // before anything changes.
        shadowOf(Looper.getMainLooper()).idle();
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", false);
        Preferences.getInstance().putString("LAST_LOGGED_USER_NAME", "");

        DatabaseReference production = FirebaseDatabase.getInstance().getReference().child("6/production");
        // The current base URL is saved so finally can put it back.
        String baseUrl = production.child("baseUrl").snapshot().getValue(String.class);
        HashMap<String, Object> upgrade = new HashMap<>();
        upgrade.put("minVersionCode", 1000);
        upgrade.put("upgradeMessage", "Please update Sling to go on");
        upgrade.put("upgradeUrl", "");
        production.child("appUpgrade").setValue(upgrade);
        production.child("baseUrl").setValue("http://localhost:8090/");
        // Change callbacks run on the main looper, so it must be drained before the URLs are read.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals("http://localhost:8090/" + ApiEndpoints.ApiEndpoint.POST_GET_PLANS.getPath(), ApiEndpoints.ApiEndpoint.POST_GET_PLANS.getUrl());
            Robolectric.buildActivity(ScrWalkThrough.class).setup();
            assertEquals("Please update Sling to go on", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAppUpgradeMessage)).getText().toString());
        } finally {
            upgrade.put("minVersionCode", 0);
            upgrade.put("upgradeMessage", "");
            production.child("appUpgrade").setValue(upgrade);
            production.child("baseUrl").setValue(baseUrl);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
