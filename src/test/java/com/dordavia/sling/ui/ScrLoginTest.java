/*
 * Tests the login screen against the stub backend: phone sign-in with the SMS code, a failed code
 * request across a screen rotation, checking an Indian number, Google and Facebook sign-in, and a
 * cancelled Google sign-in. setUp resets the preferences the screen reads, selects BD, clears the
 * Google and Facebook test accounts and builds a new ScrLogin, which tearDown destroys. The tests
 * follow progress through the next started activity and through listeners on channel 8 of the
 * EventBus. They wait with waitUntil, which polls a condition and never fails by itself, so each
 * test's assertions come after it.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.util.Preferences;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrLoginTest {

    private ActivityController<ScrLogin> controller;
    /**
     * The screen under test; reassigned after recreate, since the controller then holds a new
     * instance.
     */
    private ScrLogin activity;

    /**
     * Uses peek, so the started intent stays queued for getNextStartedActivity and the check can
     * run many times.
     */
    private final Callable<Boolean> catalogueOpened = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null && ScrCatalogue.class.getName().equals(next.getComponent().getClassName());
        }
    };

    @Before
    public void setUp() {
        // Port 0 with Backend.getBaseUrl gives each test the address the backend actually uses.
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences prefs = Preferences.getInstance();
        prefs.putString("BASE_URL", Backend.getBaseUrl());
        prefs.putString("USER_COUNTRY", "BD");
        // Sign-in ids, partner data, the last number entered and the received code are all cleared
        // so nothing from an earlier test carries over.
        prefs.putBoolean("USER_LOGGED_IN", false);
        prefs.putString("LOGGED_USER_GOOGLE_ID", "");
        prefs.putString("LOGGED_USER_FACEBOOK_ID", "");
        prefs.putString("VERIFIED_PARTNER_DATA_JSON", "");
        prefs.putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
        prefs.putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
        prefs.putString("KEY_APP_UPGRADE_RESPONSE", "");
        // Selects BD in the login controller to match USER_COUNTRY.
        LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndex("BD"));
        // No Google test account and no Facebook session, so only tests that set an account get
        // one.
        GoogleSignIn.setTestAccount(null);
        LoginManager.getInstance().logOut();
        controller = Robolectric.buildActivity(ScrLogin.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * At most 300 rounds, each advancing the main looper 100 ms and sleeping 20 ms in real time:
     * about 6 s real and 30 s of looper time.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void phoneNumberSignsInWithTheCodeFromTheSms() throws Exception {
        // The screen starts on the number input fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof MobileVerificationNumberInputFragment);

        // A one-element array lets the anonymous listener update a value the test reads.
        final int[] replies = {0};
        EventListener planReply = new EventListener() {
            @Override
            public int eventNotify(int eventId, Object data) {
                // 153: the catalogue is stored; 108 after it: its plans are in
                replies[0] = eventId == 153 ? 1 : eventId == 108 && replies[0] > 0 ? 2 : replies[0];
                return 3;
            }
        };
        EventBus.getInstance().getChannel(8).register(planReply, 2000);
        ((EditText) activity.findViewById(R.id.etMobileNo)).setText("1812345671");
        activity.findViewById(R.id.btnNext).performClick();
        waitUntil(catalogueOpened);

        // After a successful request the number fragment has been replaced by the code fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof OtpVerificationFragment);
        // The code field holds the 4 characters of the received code.
        assertEquals(4, ((EditText) activity.findViewById(R.id.etVerificationCode)).getText().length());
        assertTrue(LoginController.getInstance().isUserLoggedIn());

        // the catalogue and plan replies are handled before the catalogue screen is created
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies[0] == 2;
            }
        });
        // The listener is removed before the catalogue is built, so it does not outlive this test.
        EventBus.getInstance().getChannel(8).unregister(planReply);
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class, shadowOf(activity).getNextStartedActivity()).setup();
        ScrCatalogueTest.waitFor(catalogue.get().findViewById(R.id.rvCatalogue), "Greetings");
        catalogue.pause().stop().destroy();
    }

    @Test
    public void aFailedCodeRequestLeavesNoErrorForAScreenRotatedBeforeItShows() throws Exception {
        // Binds a free port, keeps its number, then closes the socket, so the base URL points at a
        // port where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        Preferences.getInstance().putString("BASE_URL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
        final boolean[] failed = {false};
        EventListener failure = new EventListener() {
            @Override
            public int eventNotify(int eventId, Object data) {
                // Using |= keeps the flag true once event 195 has arrived.
                failed[0] |= eventId == 195;
                return 3;
            }
        };
        EventBus.getInstance().getChannel(8).register(failure, 2000);
        ((EditText) activity.findViewById(R.id.etMobileNo)).setText("1812345672");
        activity.findViewById(R.id.btnNext).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed[0];
            }
        });
        EventBus.getInstance().getChannel(8).unregister(failure);

        controller.recreate(); // the error waits a second before it shows
        // recreate makes a new activity, so the field must point at it.
        activity = controller.get();
        // Two seconds of looper time is past the one-second delay of the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(failed[0]);
        // The rebuilt screen is still on the number input fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof MobileVerificationNumberInputFragment);
    }

    @Test
    public void indianNumberIsCheckedThenSignsIn() throws Exception {
        activity.findViewById(R.id.llCountryCode).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCountries)).performItemClick(null, LoginController.getInstance().getCountryIndex("IN"), 0);
        // Idling lets the dialog's choice reach the screen.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.etMobileNo)).setText("512345678");
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(activity.getString(R.string.error_invalid_mobile_no), ((TextInputLayout) activity.findViewById(R.id.tlMobileNo)).getError().toString());
        // The number is not stored as entered for verification, so no code request was made for
        // it.
        assertEquals("", Preferences.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", ""));

        ((EditText) activity.findViewById(R.id.etMobileNo)).setText("9812345601");
        activity.findViewById(R.id.btnNext).performClick();
        waitUntil(catalogueOpened);

        assertTrue(catalogueOpened.call());
        // The chat user name is u, then 91, then the ten digits entered.
        assertEquals("u919812345601", Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", ""));
    }

    @Test
    public void googleAccountSignsIn() throws Exception {
        // A Google test account with id g-1001 is what the sign-in returns.
        GoogleSignIn.setTestAccount(new GoogleSignInAccount("g-1001", "asha@example.com", "Asha Rahman", null));

        signInWithGoogle();
        waitUntil(catalogueOpened);

        assertTrue(LoginController.getInstance().isUserLoggedIn());
        // The Google id is stored as the logged user's Google id.
        assertEquals("g-1001", Preferences.getInstance().getString("LOGGED_USER_GOOGLE_ID", ""));
    }

    @Test
    public void facebookAccountSignsIn() throws Exception {
        LoginManager.setTestAccount(new Profile("fb-2002", "Rafi Hasan"));
        // The Facebook button sits in a container that only appears once the configuration is
        // loaded.
        ConfigManager.getInstance().refreshConfiguration();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.llFbLoginContainer).getVisibility() == View.VISIBLE;
            }
        });

        activity.findViewById(R.id.rlFacebookLogin).performClick();
        waitUntil(catalogueOpened);

        assertTrue(catalogueOpened.call());
        assertTrue(LoginController.getInstance().isUserLoggedIn());
        // The Facebook profile id is stored as the logged user's Facebook id.
        assertEquals("fb-2002", Preferences.getInstance().getString("LOGGED_USER_FACEBOOK_ID", ""));
    }

    @Test
    public void googleSignInWithoutAnAccountIsCancelled() throws Exception {
        // setUp left no Google test account, so the sign-in gets no account back.
        signInWithGoogle();

        assertEquals(activity.getString(R.string.msg_login_cancelled), ShadowToast.getTextOfLatestToast());
        // After the cancel the Google button is enabled again and nobody is signed in.
        assertTrue(activity.findViewById(R.id.rlGoogleLogin).isEnabled());
        assertFalse(LoginController.getInstance().isUserLoggedIn());
    }

    /** Loads the country configuration (Google is offered in BD), taps Google and returns from its screen. */
    private void signInWithGoogle() throws Exception {
        // The Google button only becomes visible once the configuration is loaded.
        ConfigManager.getInstance().refreshConfiguration();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.rlGoogleLogin).getVisibility() == View.VISIBLE;
            }
        });
        activity.findViewById(R.id.rlGoogleLogin).performClick();
        // The Google sign-in screen is started for a result; its intent is taken from the shadow.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns RESULT_OK with an empty intent; the account, if any, comes from GoogleSignIn's
        // test account.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
    }
}
