/*
 * Tests the session rating screen. setUp signs a user in, saves session 42 in SessionStore and
 * opens ScrRating with that session id, so the screen shows the stored session's topic. One test
 * submits without stars and expects an error, and the other submits four stars and expects the
 * rating stored and the screen closed.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.Users;
import com.dordavia.sling.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrRatingTest {

    private ScrRating screen;

    @Before
    public void setUp() {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        String userName = Users.loginByPhone("8801812345670").userName;
        Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", userName);
        UserManager.getInstance().setSelfUserName(userName);
        // The saved session carries the topic name "Greetings", which the first test expects to
        // see in tvTopicName.
        SessionStore.getInstance().saveSession(new Session(42, userName, "tutor7", "Greetings", 1000L, 0));
        // The id is passed as a long (42L) and matches the id of the saved session, so the screen
        // can find it.
        Intent intent = new Intent().putExtra("session_id", 42L);
        screen = Robolectric.buildActivity(ScrRating.class, intent).setup().get();
        // Idles the main looper so work posted while the screen was created has run before any
        // test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutStarsShowsTheErrorAndStays() {
        assertEquals("Greetings", ((TextView) screen.findViewById(R.id.tvTopicName)).getText().toString());
        screen.findViewById(R.id.btnSubmitRating).performClick();
        // With no stars chosen, submitting must show the error view and leave the screen open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvRatingError).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withStarsSendsStoresAndCloses() throws Exception {
        ((RatingBar) screen.findViewById(R.id.rbSessionRating)).setRating(4);
        screen.findViewById(R.id.btnSubmitRating).performClick();
        // Polls, about 5 seconds at most, until the submit has finished the screen.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        // The rating of 4 must also be written to the stored session, not only sent.
        assertEquals(4, SessionStore.getInstance().getSession(42).getRating());
    }
}
