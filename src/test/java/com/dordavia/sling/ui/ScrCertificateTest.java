/*
 * Robolectric tests that walk a learner through the real screens by building each activity from
 * the intent the previous screen started, using ScrCatalogueTest's helpers to sign in, find rows
 * by text and finish topics. The first test opens the certificate screen from a product screen
 * before and after the course's only topic is finished, then checks the saved image and the
 * catalogue's progress. The second marks the stub backend's user as blocked, reconnects, and
 * checks that the product screen sends the learner to the login screen with the suspended-account
 * dialog. Each controller is paused, stopped and destroyed at the end so later tests start from
 * fresh screens.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.Users;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrCertificateTest {

    @Test
    public void productScreenOpensCertificateLockedUntilEveryTopicIsFinished() throws Exception {
        // Sign-in has to come before the catalogue is built, because the catalogue is set up once,
        // here.
        ScrCatalogueTest.signIn("8801712345679");
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup();
        RecyclerView list = catalogue.get().findViewById(R.id.rvCatalogue);
        ScrCatalogueTest.waitFor(list, "At the market").performClick();
        // The catalogue is only paused and stopped, not destroyed, so it can be restarted later to
        // read its progress again.
        catalogue.pause().stop();
        // The product screen is built from the intent the catalogue row click started, read from
        // the catalogue's shadow.
        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, shadowOf(catalogue.get()).getNextStartedActivity()).setup();

        ScrCertificate locked = openCertificate(home.get());
        // With one topic and none finished, one topic remains, which gives both of the 1s in the
        // expected text.
        assertEquals("Complete 1 more of the 1 topics of this course to unlock your certificate.",
                ((TextView) locked.findViewById(R.id.tvCertificateLocked)).getText().toString());
        // While the certificate is locked, the options menu has no save item at all.
        assertNull(shadowOf(locked).getOptionsMenu().findItem(R.id.menu_save_certificate));

        ScrCatalogueTest.finishTopic(home, "Asking the price", "How much are these apples?", "One kilo, please");
        // A second tap builds a new certificate screen, so it reads the progress after the topic
        // was finished.
        ScrCertificate unlocked = openCertificate(home.get());
        assertEquals(View.GONE, unlocked.findViewById(R.id.tvCertificateLocked).getVisibility());
        shadowOf(unlocked).clickMenuItem(R.id.menu_save_certificate);
        // Saving writes into the Certificates folder under the app folder; the first listed entry
        // must end in .png.
        assertTrue(new File(StoragePaths.getAppFolderPath(), "Certificates").list()[0].endsWith(".png"));
        home.pause().stop().destroy();
        // Restarting and resuming the catalogue makes it show progress again: one finished topic
        // out of one reads 100%.
        catalogue.restart().resume();
        assertEquals("100%", ((TextView) ScrCatalogueTest.waitFor(list, "At the market").findViewById(R.id.tvItemInfo)).getText().toString());
        catalogue.pause().stop().destroy(); // its fragment leaves the static bus, so later tests get their own links
    }

    @Test
    public void userBlockedLaterIsSignedOutAndSeesTheSuspendedAccount() throws Exception {
        // With the port property at 0, the backend's address is never assumed and is always read
        // back through Backend.getBaseUrl.
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        // The stub returns its own user object, so flipping blocked on it later changes what the
        // backend answers.
        Users.User user = Users.loginByPhone("8801712345679");
        Preferences prefs = Preferences.getInstance();
        // These preferences stand in for what a login leaves behind, so the screens start signed
        // in without the login flow.
        prefs.putString("BASE_URL", Backend.getBaseUrl());
        prefs.putString("CHAT_SERVER_USER_NAME", user.userName);
        prefs.putString("CHAT_SERVER_PASSWORD", user.password);
        prefs.putBoolean("USER_LOGGED_IN", true);
        UserManager.getInstance().setSelfUserName(user.userName);
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup();
        ScrCatalogueTest.waitFor(catalogue.get().findViewById(R.id.rvCatalogue), "Greetings").performClick(); // sets CURRENT_PRODUCT_ID
        // The product intent is kept so the product screen can be built after the user is blocked.
        Intent product = shadowOf(catalogue.get()).getNextStartedActivity();
        catalogue.pause().stop().destroy();

        user.blocked = true;
        try {
            // The reconnect makes the client ask the backend again, which now reports the user as
            // blocked.
            ConfigManager.getInstance().reconnect();
            // Polls for up to 100 rounds of 50 ms (about 5 seconds), idling the main looper each
            // time so posted callbacks run.
            for (int i = 0; i < 100 && !prefs.getBoolean("IS_USER_BLOCKED", false); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            user.blocked = false; // the backend's users are shared with later tests
        }
        // The loop ends quietly on timeout, so this assertion is where a missing blocked flag
        // fails.
        assertTrue(prefs.getBoolean("IS_USER_BLOCKED", false));

        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, product).setup();
        // Building the product screen while blocked starts the login screen at once instead of
        // showing the product.
        Intent login = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ScrLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("IS_BLOCKED", false));
        assertEquals(user.userName, login.getStringExtra("USER_ID"));
        // The blocked redirect also clears the logged-in flag; the default true makes a missing
        // key fail.
        assertFalse(prefs.getBoolean("USER_LOGGED_IN", true));
        ActivityController<ScrLogin> screen = Robolectric.buildActivity(ScrLogin.class, login).setup();
        // Idling lets the login screen show the dialog that it posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccountSuspendedDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        home.pause().stop().destroy();
        screen.pause().stop().destroy();
    }

    /** Taps the product screen's certificate row and builds the screen it starts. */
    private static ScrCertificate openCertificate(ScrHome home) throws InterruptedException {
        // The row is searched for in the whole decor view, since the certificate row is not in a
        // known list.
        ScrCatalogueTest.waitFor(home.getWindow().getDecorView(), "Certificate").performClick();
        ScrCertificate screen = Robolectric.buildActivity(ScrCertificate.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling after setup lets the certificate screen finish loading before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
