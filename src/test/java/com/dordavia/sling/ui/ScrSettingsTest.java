package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrSettingsTest {

    @Test
    public void togglingASwitchSavesThePreference() {
        Preferences.getInstance().putBoolean("SHOULD_PLAY_CHAT_SOUND", false);
        ScrSettings screen = Robolectric.buildActivity(ScrSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) screen.findViewById(R.id.swChatSound)).performClick();
        assertTrue(Preferences.getInstance().getBoolean("SHOULD_PLAY_CHAT_SOUND", false));
    }

    @Test
    public void signOutClearsTheLoginAndOpensLogin() {
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", true);
        ScrSettings screen = Robolectric.buildActivity(ScrSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnSignOut).performClick();
        assertFalse(Preferences.getInstance().getBoolean("USER_LOGGED_IN", true));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScrLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editProfileRefusesAnEmptyDisplayName() {
        Intent intent = new Intent().putExtra("EXTRA_EDIT_PROFILE", true);
        ScrSettings screen = Robolectric.buildActivity(ScrSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) screen.findViewById(R.id.etFullName)).setText("Asha Rahman");
        ((android.widget.EditText) screen.findViewById(R.id.etDisplayName)).setText(" ");
        screen.findViewById(R.id.btnSaveProfile).performClick();
        assertEquals(screen.getString(R.string.err_profile_required_fields), ShadowToast.getTextOfLatestToast());
    }
}
