/*
 * Each test asks for a code for a phone number and waits for event 129 before reading the code the
 * app stored. It then logs in with that code, or with a changed one, and checks the outcome.
 * Success is checked through the user name and learner flag, a mismatch through the refusal
 * string, a blocked number through the suspended event and a tutor number through the stored user
 * type. Every await fails the test after ten seconds.
 */
package com.dordavia.sling.livechat;

import android.os.Looper;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone sign-in against the running backend replacement: the code comes back by SMS through the
 * app's receiver, and the login with it (or with another code) is answered on the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpLoginTest {

    /**
     * Last payload per event id; a repeated id overwrites the earlier payload.
     */
    private final HashMap<Integer, Object> events = new HashMap<>();
    private final EventListener recorder = new EventListener() {
        @Override
        public int eventNotify(int eventId, Object data) {
            events.put(eventId, data);
            return 3;
        }
    };

    @Before
    public void setUp() {
        // Before each test the backend starts on a free port and BASE_URL is pointed at it.
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        EventBus.getInstance().getChannel(8).register(recorder, 2000);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().getChannel(8).unregister(recorder);
    }

    @Test
    public void codeFromTheSmsSignsIn() throws Exception {
        LoginController.getInstance().requestOtp(UtterApp.appContext, "8801712345601");
        // 194 is awaited before 129 here, so both must arrive.
        await(194);
        await(129);
        String code = Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");

        LoginController.getInstance().loginWithOtp("8801712345601", code, null, "BD");

        await(196);
        // The chat user name is u followed by the phone number.
        assertEquals("u8801712345601", Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", ""));
        assertTrue(UtterApp.isLearner);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        LoginController.getInstance().requestOtp(UtterApp.appContext, "8801712345602");
        await(129);
        String code = Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
        // Adding one modulo 10000 and padding to four digits always gives a different four-digit
        // code: 0042 gives 0043, and 9999 gives 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);

        LoginController.getInstance().loginWithOtp("8801712345602", wrong, null, "BD");

        await(197);
        assertEquals(R.string.error_verification_code_not_matching, events.get(197));
    }

    @Test
    public void blockedNumberGetsTheSuspendedEvent() throws Exception {
        LoginController.getInstance().requestOtp(UtterApp.appContext, "8801900000009");
        await(129);

        LoginController.getInstance().loginWithOtp("8801900000009", Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", ""), null, "BD");

        await(234);
        // The suspended event's payload is the user name.
        assertEquals("u8801900000009", events.get(234));
    }

    @Test
    public void numberListedAsTutorSignsInAsTutor() throws Exception {
        LoginController.getInstance().requestOtp(UtterApp.appContext, "8801700000002");
        await(129);

        LoginController.getInstance().loginWithOtp("8801700000002", Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", ""), null, "BD");

        await(196);
        // isLearner is static, so it is read first and set back to true before any assertion,
        // which leaves it reset even when the test fails.
        boolean learner = UtterApp.isLearner;
        UtterApp.isLearner = true;
        assertEquals(2, Preferences.getInstance().getInt("LOGGED_USER_TYPE", 0));
        assertFalse(learner);
    }

    /**
     * Idles the main looper every 10 ms until the event appears or 10 seconds pass, then asserts
     * with the event id as the failure message.
     */
    private void await(int eventId) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.containsKey(eventId) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("event " + eventId, events.containsKey(eventId));
    }
}
