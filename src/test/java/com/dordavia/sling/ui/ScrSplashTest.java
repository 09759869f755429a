/*
 * Tests the start-up path of splash, then walk-through, then login or catalogue, against a local
 * backend. setUp clears the login state, the stored upgrade response and the partner data, so each
 * test sets only what its case needs. The tests cover a new user being sent to login, a logged-in
 * user being sent to the catalogue, a forced upgrade dialog, partner verification that logs the
 * user in with the verified number, and a splash that waits for the network and retries.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.util.EmailAvailability;
import com.dordavia.sling.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrSplashTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        // These values persist between tests, so each is reset here to keep a previous test's
        // login or upgrade response from changing the route taken.
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", false);
        Preferences.getInstance().putString("LAST_LOGGED_USER_NAME", "");
        Preferences.getInstance().putString("KEY_APP_UPGRADE_RESPONSE", "");
        Preferences.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", "");
    }

    @Test
    public void splashLeadsANewUserToTheWalkThroughLoginButton() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EmailAvailability.PERMISSIONS);
        Preferences.getInstance().putString("USER_COUNTRY", "BD");

        ScrSplash splash = Robolectric.buildActivity(ScrSplash.class).setup().get();
        assertTrue(splash.findViewById(R.id.tvMessageSplash) != null);
        // Advancing the looper clock by 1100 ms lets the splash's delayed navigation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScrWalkThrough.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ScrWalkThrough walkThrough = Robolectric.buildActivity(ScrWalkThrough.class, next).setup().get();
        assertEquals(View.VISIBLE, walkThrough.findViewById(R.id.btnWalkthroughLogin).getVisibility());
        walkThrough.findViewById(R.id.btnWalkthroughLogin).performClick();
        assertEquals(ScrLogin.class.getName(), shadowOf(walkThrough).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walkThroughSendsALoggedInUserToTheCatalogue() {
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", true);

        // Built with no intent; the logged-in flag alone must route the walk-through to the
        // catalogue, and it finishes itself.
        ScrWalkThrough walkThrough = Robolectric.buildActivity(ScrWalkThrough.class).setup().get();

        assertEquals(ScrCatalogue.class.getName(), shadowOf(walkThrough).getNextStartedActivity().getComponent().getClassName());
        assertTrue(walkThrough.isFinishing());
    }

    @Test
    public void walkThroughShowsTheForcedUpgrade() {
        // With this upgrade response stored, the walk-through must show the upgrade dialog with
        // its message as soon as it is set up.
        Preferences.getInstance().putString("KEY_APP_UPGRADE_RESPONSE", "{\"minVersionCode\":1000,\"upgradeMessage\":\"Please update Sling\"}");

        Robolectric.buildActivity(ScrWalkThrough.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update Sling", ((TextView) dialog.findViewById(R.id.tvAppUpgradeMessage)).getText().toString());
    }

    @Test
    public void partnerVerifiedUserSeesTheOperatorLogoAndIsLoggedInWithThatNumber() throws Exception {
        Preferences.getInstance().putString("USER_COUNTRY", "BD");
        // The selected country is set to BD before verification is requested, as the verification
        // below needs it.
        LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndex("BD"));
        LoginController.getInstance().requestRobiVerification();
        // Polls at most 300 times, advancing the looper clock 100 ms and sleeping 20 ms on each
        // pass, until verification has stored the partner data.
        for (int i = 0; i < 300 && Preferences.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", "").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        ScrWalkThrough walkThrough = Robolectric.buildActivity(ScrWalkThrough.class).setup().get();
        ImageView logo = walkThrough.findViewById(R.id.operatorLogo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The operator logo must be visible and drawn from R.drawable.robi_logo.
        assertEquals(R.drawable.robi_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        walkThrough.findViewById(R.id.btnWalkthroughLogin).performClick();
        ActivityController<ScrLogin> login = Robolectric.buildActivity(ScrLogin.class, shadowOf(walkThrough).getNextStartedActivity()).setup();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // peek leaves the started intent in place, and the loop ends once login has started
            // the next screen.
            next = shadowOf(login.get()).peekNextStartedActivity();
        }
        login.pause().stop().destroy();

        assertEquals(ScrCatalogue.class.getName(), next.getComponent().getClassName());
        assertTrue(LoginController.getInstance().isUserLoggedIn());
        // The number stored as the contact must be the verified one.
        assertEquals("1812345678", Preferences.getInstance().getString("USER_CONTACT_NO", ""));
    }

    @Test
    public void withoutNetworkTheSplashSaysSoAndRetries() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EmailAvailability.PERMISSIONS);
        Preferences.getInstance().putString("USER_COUNTRY", "");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later to trigger the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityController<ScrSplash> controller = Robolectric.buildActivity(ScrSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TextView message = controller.get().findViewById(R.id.tvMessageSplash);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(controller.get().getString(R.string.msg_not_connected_to_internet), message.getText().toString());
        // While offline the splash must show the not-connected message and start no other screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // After the network returns, advancing the clock by 6100 ms must be enough for the splash
        // to retry and move on to the walk-through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop().destroy();

        // The offline message must be hidden again once the splash has moved on.
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(ScrWalkThrough.class.getName(), next.getComponent().getClassName());
    }
}
