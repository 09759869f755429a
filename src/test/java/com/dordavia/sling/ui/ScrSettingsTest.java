/*
 * Tests the settings screen: a preference switch, sign-out and the relaunch that follows it,
 * editing the profile, and uploading a profile picture. signIn starts the local backend, writes
 * the login preferences and sets the self user name. editProfile opens ScrSettings in edit mode,
 * and saveProfile fills the form and clicks save. Tests that wait on the backend poll with short
 * sleeps and idle the main looper until a toast, a finish or a preference shows the outcome.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.Users;
import com.dordavia.sling.util.EmailAvailability;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrSettingsTest {

    @Test
    public void togglingASwitchSavesThePreference() {
        // The preference is set to false first, so the single click must be what turns it true.
        Preferences.getInstance().putBoolean("SHOULD_PLAY_CHAT_SOUND", false);
        ScrSettings screen = Robolectric.buildActivity(ScrSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) screen.findViewById(R.id.swChatSound)).performClick();
        assertTrue(Preferences.getInstance().getBoolean("SHOULD_PLAY_CHAT_SOUND", false));
    }

    @Test
    public void signOutOpensLoginAndARelaunchRoutesToLoginNotTheCatalogue() {
        signIn("8801700001001");
        ActivityController<ScrSettings> settings = Robolectric.buildActivity(ScrSettings.class).setup();
        ScrSettings screen = settings.get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnSignOut).performClick();
        // Reading with a default of true means the test passes only if sign-out wrote false.
        assertFalse(Preferences.getInstance().getBoolean("USER_LOGGED_IN", true));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScrLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();

        // Grants EmailAvailability.PERMISSIONS, as the splash tests do before expecting the splash
        // to move on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EmailAvailability.PERMISSIONS);
        ActivityController<ScrSplash> splash = Robolectric.buildActivity(ScrSplash.class).setup();
        // Advances the main looper clock by 1100 ms, so the splash's delayed step runs and starts
        // the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ActivityController<ScrWalkThrough> walkThrough =
                Robolectric.buildActivity(ScrWalkThrough.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        // After sign-out the walk-through must send the user to login; the splash tests show it
        // sends a logged-in user to the catalogue instead.
        assertEquals(ScrLogin.class.getName(), shadowOf(walkThrough.get()).getNextStartedActivity().getComponent().getClassName());
        splash.pause().stop().destroy();
        walkThrough.pause().stop().destroy();
    }

    @Test
    public void editProfileSavesANewDisplayNameButNotOneAnotherUserHas() throws Exception {
        Users.User user = signIn("8801700001002");
        user.displayName = "Asha";
        // A second user is given the display name "Rafi", so the entry "rafi" below is expected to
        // be refused as taken even though its case differs.
        Users.loginByPhone("8801700001003").displayName = "Rafi";
        final ArrayList<Integer> events = new ArrayList<>();
        // Records every event id posted on channel 8 so the test can check later that a profile
        // change was announced.
        EventListener recorder = new EventListener() {
            @Override
            public int eventNotify(int eventId, Object data) {
                events.add(eventId);
                return 3;
            }
        };
        EventBus.getInstance().getChannel(8).register(recorder, 0);
        ActivityController<ScrSettings> controller = editProfile();
        ScrSettings screen = controller.get();

        String taken = screen.getString(R.string.err_profile_display_name_taken);
        saveProfile(screen, "rafi");
        // Polls, about 5 seconds at most, until the taken-name toast appears.
        for (int i = 0; i < 200 && !taken.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(taken, ShadowToast.getTextOfLatestToast());
        // The refused save must leave the backend user's display name as it was and keep the
        // screen open.
        assertEquals("Asha", user.displayName);
        assertFalse(screen.isFinishing());

        saveProfile(screen, "Asha R");
        // Polls, about 5 seconds at most, until the accepted save finishes the screen.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // EventBus is a shared singleton, so the recorder is removed before the assertions and
        // does not outlive this test.
        EventBus.getInstance().getChannel(8).unregister(recorder);
        controller.pause().stop().destroy();
        assertTrue(screen.isFinishing());
        assertEquals("Asha R", user.displayName);
        // Event 66 must have been posted on channel 8 during the save.
        assertTrue(events.contains(66));
        // The local self user must also carry the new display name, not only the backend user.
        assertEquals("Asha R", UserManager.getInstance().getSelfUser().getDisplayName());
    }

    @Test
    public void pickedProfilePictureReachesTheBucketFolder() throws Exception {
        Users.User user = signIn("8801700001004");
        AppConfigurationController.getInstance().observeStorageConfiguration(); // as a login does
        ActivityController<ScrSettings> controller = editProfile();
        ScrSettings screen = controller.get();
        screen.findViewById(R.id.btnChangeProfilePic).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A three-byte temporary file stands in the picked picture, and it is returned to the
        // screen as a file Uri in an OK result for the pick intent.
        File picture = File.createTempFile("picked", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Polls, about 5 seconds at most, until the screen records the upload as done.
        for (int i = 0; i < 200 && !Preferences.getInstance().getBoolean("PROFILE_PICTURE_UPLOADED", false); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
        assertTrue(Preferences.getInstance().getBoolean("PROFILE_PICTURE_UPLOADED", false));
        // The upload is expected as a file under the app's files directory at
        // s3/sling-media/profile_pictures/ followed by the user name.
        assertTrue(new File(screen.getFilesDir(), "s3/sling-media/profile_pictures/" + user.userName).isFile());
    }

    @Test
    public void editProfileRefusesAnEmptyDisplayName() {
        ActivityController<ScrSettings> controller = editProfile();
        saveProfile(controller.get(), " ");
        // The toast is read right after the click with no idling, so a blank display name must be
        // refused before any backend call.
        assertEquals(controller.get().getString(R.string.err_profile_required_fields), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    /**
     * Writes the base URL, both user-name keys and the logged-in flag before any screen opens, and
     * returns the backend user so a test can change or check its display name.
     */
    private static Users.User signIn(String phone) {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Users.User user = Users.loginByPhone(phone);
        Preferences prefs = Preferences.getInstance();
        prefs.putString("BASE_URL", Backend.getBaseUrl());
        prefs.putString("CHAT_SERVER_USER_NAME", user.userName);
        prefs.putString("LAST_LOGGED_USER_NAME", user.userName);
        prefs.putBoolean("USER_LOGGED_IN", true);
        UserManager.getInstance().setSelfUserName(user.userName);
        return user;
    }

    private static ActivityController<ScrSettings> editProfile() {
        ActivityController<ScrSettings> controller =
                Robolectric.buildActivity(ScrSettings.class, new Intent().putExtra("EXTRA_EDIT_PROFILE", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void saveProfile(ScrSettings screen, String displayName) {
        ((EditText) screen.findViewById(R.id.etFullName)).setText("Asha Rahman");
        ((EditText) screen.findViewById(R.id.etDisplayName)).setText(displayName);
        screen.findViewById(R.id.btnSaveProfile).performClick();
    }
}
