/*
 * Checks that the chats screen, opened from the drawer of another screen, lists the signed-in
 * learner's sessions with the newest first, and that tapping an unrated session opens the rating
 * screen with its id. Session 1 has time 1000 and 3 as its last value, while session 2 has time
 * 2000 and 0.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrChatsTest {

    @Test
    public void listsSessionsNewestFirstAndOpensTheRatingOfAnUnratedOne() {
        // The sessions below are saved under learner1, the same name set as the self user here.
        UserManager.getInstance().setSelfUserName("learner1");
        SessionStore.getInstance().saveSession(new Session(1, "learner1", "tutor1", "Greetings", 1000L, 3));
        SessionStore.getInstance().saveSession(new Session(2, "learner1", "tutor2", "Travel", 2000L, 0));
        ActivityController<ScrUserReportFeedback> from = Robolectric.buildActivity(ScrUserReportFeedback.class).setup();
        ((ListView) from.get().findViewById(R.id.lvDrawerMenu)).performItemClick(null, 1, 1); // "Live sessions"
        // The chats screen is built from the intent the drawer click started.
        ActivityController<ScrChats> chats = Robolectric.buildActivity(ScrChats.class, shadowOf(from.get()).getNextStartedActivity()).setup();
        ScrChats screen = chats.get();
        // Idling lets the list fill before its adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) screen.findViewById(R.id.lvList);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 must be session 2, time 2000 against 1000, which shows the newest-first
        // order; its 0 is what sends it to rating.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScrRating.class.getName(), next.getComponent().getClassName());
        assertEquals(2L, next.getLongExtra("session_id", -1));
        chats.pause().stop().destroy();
        from.pause().stop().destroy();
    }
}
