/*
 * Drives the catalogue, product, see-all and bot chat screens against the local backend
 * replacement. Each screen is started with a Robolectric controller, and the test follows the
 * intents that each click or link starts. A user is first signed in directly through the backend's
 * user store. The screens load their data asynchronously, so every lookup goes through waitFor,
 * which lays the view tree out and runs the main looper until the wanted text shows. Links are
 * delivered to the already running catalogue screen as new intents.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.dao.BotStats;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.Users;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrCatalogueTest {

    @Test
    public void catalogueOpensProductAndTopicAndFollowsLinks() throws Exception {
        String userName = signIn("8801712345681");

        // setup runs create, start and resume, so the screen starts loading at once.
        ActivityController<ScrCatalogue> controller = Robolectric.buildActivity(ScrCatalogue.class).setup();
        ScrCatalogue catalogue = controller.get();
        RecyclerView list = (RecyclerView) catalogue.findViewById(R.id.rvCatalogue);
        View product = waitFor(list, "Greetings");
        assertNotNull(find(list, "Premium courses"));
        assertNotNull(find(list, "Travel English"));
        assertNotNull(find(list, "Locked courses: 1. Upgrade your plan to open them."));
        // waitFor returned the row, so this click opens the product on ScrHome.
        product.performClick();
        Intent home = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(ScrHome.class.getName(), home.getComponent().getClassName());

        ScrHome productScreen = Robolectric.buildActivity(ScrHome.class, home).setup().get();
        View decor = productScreen.getWindow().getDecorView();
        View topic = waitFor(decor, "Saying hello");
        assertNotNull(find(decor, "Goodbye"));
        topic.performClick();
        Intent chat = shadowOf(productScreen).getNextStartedActivity();
        ScrBotChatConversation conversation = Robolectric.buildActivity(ScrBotChatConversation.class, chat).setup().get();
        assertEquals("Script: greetings_hello", ((TextView) conversation.findViewById(R.id.tvScriptName)).getText().toString());
        // Opening a topic counts once in BotStats for this user; the bot count is checked after
        // the answers.
        assertEquals(1, BotStats.getInstance().getTopicCount(userName, -1));
        View chatView = conversation.getWindow().getDecorView();
        assertNotNull(find(chatView, "It is nine in the morning. What do you say?"));
        // A wrong answer is echoed with (wrong) and the other options disappear. The right answer
        // then finishes the topic with a 1 right, 1 wrong summary and one bot count.
        find(chatView, "Good night").performClick();
        assertNotNull(find(chatView, "Good night (wrong)"));
        assertNull(find(chatView, "Good morning"));
        find(chatView, "I'm fine, thanks").performClick();
        assertNotNull(find(chatView, "I'm fine, thanks (right)"));
        assertNotNull(find(chatView, "Topic done: 1 right, 1 wrong"));
        assertEquals(1, BotStats.getInstance().getBotCount(userName, -1));

        // links to a category, a product and the first topic
        Intent seeAll = openLink(controller, "category?payload=12");
        assertEquals(ScrSeeAll.class.getName(), seeAll.getComponent().getClassName());
        ScrSeeAll category = Robolectric.buildActivity(ScrSeeAll.class, seeAll).setup().get();
        assertNotNull(find(category.getWindow().getDecorView(), "Meetings"));

        // Uri.encode keeps the JSON payload intact inside the query string.
        Intent course = openLink(controller, "course?payload=" + Uri.encode("{\"productId\":121,\"categoryId\":13,\"catalogueId\":1}"));
        assertEquals("At the airport", Robolectric.buildActivity(ScrHome.class, course).setup().get().getTitle().toString());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sling://app.example/first_topic")));
        // This link's activity is read only after the looper has advanced one second, so the
        // activity comes from posted work and not from newIntent itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Trend trend = (Trend) shadowOf(catalogue).getNextStartedActivity().getSerializableExtra("EXTRA_TREND");
        assertEquals(10001, trend.getTrendId());
    }

    @Test
    public void refreshFetchesAgainLockedTopicOpensPlansUnknownCategoryClosesAndProductIsShared() throws Exception {
        signIn("8801712345691");
        ActivityController<ScrCatalogue> controller = Robolectric.buildActivity(ScrCatalogue.class).setup();
        ScrCatalogue catalogue = controller.get();
        RecyclerView list = (RecyclerView) catalogue.findViewById(R.id.rvCatalogue);
        waitFor(list, "Greetings");

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) catalogue.findViewById(R.id.srlCatalogue);
        // Resetting the timestamp forces the refresh to fetch again, and a nonzero value
        // afterwards shows that the fetch finished.
        Preferences.getInstance().putLong("CATALOGUE_DATA_TS", 0L);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) catalogue.getSupportFragmentManager().findFragmentById(R.id.flContainer)).onRefresh();
        // Waits up to about 5 seconds for both a new timestamp and the refresh control to be
        // enabled again.
        for (int i = 0; i < 100 && (Preferences.getInstance().getLong("CATALOGUE_DATA_TS", 0L) == 0L || !refresh.isEnabled()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Preferences.getInstance().getLong("CATALOGUE_DATA_TS", 0L) > 0L);
        assertTrue(refresh.isEnabled());
        assertFalse(refresh.isRefreshing());
        waitFor(list, "Greetings").performClick();
        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, shadowOf(catalogue).getNextStartedActivity()).setup();
        // This topic is locked for the user, so clicking it starts ScrMyPlan instead of a chat.
        waitFor(home.get().getWindow().getDecorView(), "Saying goodbye").performClick();
        assertEquals(ScrMyPlan.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home.get()).clickMenuItem(R.id.menu_share_product);
        Intent share = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Greetings"));

        // Category 999 matches nothing, so ScrSeeAll finishes itself.
        ActivityController<ScrSeeAll> seeAll = Robolectric.buildActivity(ScrSeeAll.class, openLink(controller, "category?payload=999")).setup();
        assertTrue(seeAll.get().isFinishing());
        // Every controller opened here is torn down, so no screen stays alive into later tests.
        for (ActivityController<?> opened : new ActivityController<?>[]{seeAll, home, controller}) {
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void aLostConnectionShownSoonAfterAReconnectKeepsItsRetry() throws Exception {
        signIn("8801712345694");
        ActivityController<ScrCatalogue> controller = Robolectric.buildActivity(ScrCatalogue.class).setup();
        waitFor(controller.get().findViewById(R.id.rvCatalogue), "Greetings").performClick();
        // The catalogue is paused and stopped as Android would do when the product screen covers
        // it, and it is restarted after ScrHome is destroyed.
        controller.pause().stop();
        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        assertRetryAfterReconnectAndLoss(home.get());
        home.pause().stop().destroy();
        assertRetryAfterReconnectAndLoss(controller.restart().resume().get());
        controller.pause().stop().destroy();
    }

    /**
     * Posts two events back to back through Analytics.track, advances the looper three seconds and
     * requires the retry message on the given screen.
     */
    private static void assertRetryAfterReconnectAndLoss(BaseActivity screen) {
        com.dordavia.sling.ui.Analytics.track(15, 70, null);
        com.dordavia.sling.ui.Analytics.track(15, 37, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(find(screen.getWindow().getDecorView(), screen.getString(R.string.msg_retry)));
    }

    @Test
    public void linksAreFollowedAfterAnOpeningFromRecentsAndANonNumericCategoryCloses() {
        signIn("8801712345695");
        // The launched-from-history flag marks an opening from recents; links delivered afterwards
        // must still be handled.
        ActivityController<ScrCatalogue> controller = Robolectric.buildActivity(ScrCatalogue.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup();
        // A non-numeric payload must close ScrSeeAll, just as an unknown id does.
        ActivityController<ScrSeeAll> seeAll = Robolectric.buildActivity(ScrSeeAll.class, openLink(controller, "category?payload=abc")).setup();
        assertTrue(seeAll.get().isFinishing());
        seeAll.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** Signs the user of this phone number in against the backend; returns the user name. */
    static String signIn(String phone) {
        // Port 0 gives the backend a free port, and BASE_URL then points the app at it.
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        // The user comes straight from the backend's store, skipping the OTP screens. Its name
        // goes into both the preference and UserManager, and the logged-in flag is set.
        String userName = Users.loginByPhone(phone).userName;
        Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", userName);
        UserManager.getInstance().setSelfUserName(userName);
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", true);
        return userName;
    }

    /** Opens the topic from the product screen, taps these answers in its bot chat and goes back, as Android would. */
    static void finishTopic(ActivityController<ScrHome> home, String topic, String... answers) throws InterruptedException {
        // Home is paused and stopped before the chat is built, and the chat is torn down before
        // home restarts and resumes, so home runs its return path as it would after a back press.
        waitFor(home.get().getWindow().getDecorView(), topic).performClick();
        home.pause().stop();
        ActivityController<ScrBotChatConversation> chat = Robolectric.buildActivity(ScrBotChatConversation.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        for (String answer : answers) {
            find(chat.get().getWindow().getDecorView(), answer).performClick();
        }
        chat.pause().stop().destroy();
        home.restart().resume();
    }

    /** Delivers a link to the open catalogue screen; returns the screen it starts. */
    private static Intent openLink(ActivityController<ScrCatalogue> controller, String link) {
        // newIntent hands the link to the running screen; the result is whatever activity the link
        // started, or null if it started none.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sling://app.example/" + link)));
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Runs the main looper until a row shows the text; returns the row (the clickable parent). */
    static View waitFor(View root, String text) throws InterruptedException {
        // Tries up to 100 rounds of 50 ms. Each round runs the main looper, then measures and lays
        // out the tree at 1000 by 5000 so a RecyclerView binds its rows before the search. Returns
        // the matching TextView's parent, the row that takes clicks, or throws an error naming the
        // text.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1000, 5000);
            View view = find(root, text);
            if (view != null) {
                return (View) view.getParent();
            }
        }
        throw new AssertionError("No row " + text);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly. The first
     * match in child order wins, and the result is null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
