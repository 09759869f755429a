package com.dordavia.sling.ui;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.dao.UserBotScriptDao;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.model.UserBotScript;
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
    public void productScreenOpensCertificateLockedUntilEveryTopicIsDone() throws Exception {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", Users.loginByPhone("8801712345679").userName);
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", true);
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup();
        ScrCatalogueTest.waitFor(catalogue.get().findViewById(R.id.rvCatalogue), "Greetings").performClick();
        ScrHome home = Robolectric.buildActivity(ScrHome.class, shadowOf(catalogue.get()).getNextStartedActivity()).setup().get();
        catalogue.pause().stop().destroy(); // its fragment leaves the static bus, so later tests get their own links
        View entry = ScrCatalogueTest.waitFor(home.getWindow().getDecorView(), "Certificate");

        ScrCertificate locked = openCertificate(home, entry);
        assertEquals("Complete 3 more of the 3 topics of this course to unlock your certificate.",
                ((TextView) locked.findViewById(R.id.tvCertificateLocked)).getText().toString());
        assertNull(shadowOf(locked).getOptionsMenu().findItem(R.id.menu_save_certificate));

        for (String script : new String[]{"greetings_hello", "greetings_intro", "greetings_bye"}) {
            MatrixCursor row = new MatrixCursor(new String[]{"userName", "scriptName", "topicId", "progressStatus",
                    "botStartedTimeStamp", "botCompletionTimeStamp", "resumableBubbles", "filesDownloaded"});
            row.addRow(new Object[]{UserManager.getInstance().getSelfUserName(), script, 0, 3, 1L, 2L, "", ""});
            row.moveToFirst();
            new UserBotScriptDao().save(new UserBotScript(row));
            row.close();
        }
        ScrCertificate unlocked = openCertificate(home, entry);
        assertEquals(View.GONE, unlocked.findViewById(R.id.tvCertificateLocked).getVisibility());
        shadowOf(unlocked).clickMenuItem(R.id.menu_save_certificate);
        assertTrue(new File(StoragePaths.getAppFolderPath(), "Certificates").list()[0].endsWith(".png"));
    }

    @Test
    public void userBlockedLaterIsSignedOutAndSeesTheSuspendedAccount() throws Exception {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Users.User user = Users.loginByPhone("8801712345679");
        Preferences prefs = Preferences.getInstance();
        prefs.putString("BASE_URL", Backend.getBaseUrl());
        prefs.putString("CHAT_SERVER_USER_NAME", user.userName);
        prefs.putString("CHAT_SERVER_PASSWORD", user.password);
        prefs.putBoolean("USER_LOGGED_IN", true);
        UserManager.getInstance().setSelfUserName(user.userName);
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup();
        ScrCatalogueTest.waitFor(catalogue.get().findViewById(R.id.rvCatalogue), "Greetings").performClick(); // sets CURRENT_PRODUCT_ID
        Intent product = shadowOf(catalogue.get()).getNextStartedActivity();
        catalogue.pause().stop().destroy();

        user.blocked = true;
        try {
            ConfigManager.getInstance().reconnect();
            for (int i = 0; i < 100 && !prefs.getBoolean("IS_USER_BLOCKED", false); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            user.blocked = false; // the backend's users are shared with later tests
        }
        assertTrue(prefs.getBoolean("IS_USER_BLOCKED", false));

        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, product).setup();
        Intent login = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ScrLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("IS_BLOCKED", false));
        assertEquals(user.userName, login.getStringExtra("USER_ID"));
        assertFalse(prefs.getBoolean("USER_LOGGED_IN", true));
        ActivityController<ScrLogin> screen = Robolectric.buildActivity(ScrLogin.class, login).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccountSuspendedDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        home.pause().stop().destroy();
        screen.pause().stop().destroy();
    }

    /** Taps the product screen's certificate row and builds the screen it starts. */
    private static ScrCertificate openCertificate(ScrHome home, View entry) {
        entry.performClick();
        ScrCertificate screen = Robolectric.buildActivity(ScrCertificate.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
