/*
 * Drives LoginController against the local backend replacement and records what it posts on event
 * channel 8. The network tests start an asynchronous call, then poll the main looper until one of
 * the expected event ids appears, and only then assert on its data. The parsing and referrer tests
 * call LoginController directly and need no network. setUp and tearDown reset the shared state:
 * the backend URL preference, the stored partner data and the recorder's registration.
 */
package com.dordavia.sling.livechat;

import android.os.Looper;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    /** Channel-8 events seen during a test: id to data. */
    private final HashMap<Integer, Object> events = new HashMap<>();
    /**
     * Keeps the last payload for each event id, so a second event with the same id overwrites the
     * first.
     */
    private final EventListener recorder = new EventListener() {
        @Override
        public int eventNotify(int eventId, Object data) {
            events.put(eventId, data);
            return 2;
        }
    };

    @Before
    public void setUp() {
        // Port 0 lets the backend take any free port; BASE_URL is then pointed at whatever port it
        // got.
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        Preferences.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", "");
        // The recorder is registered before each test and removed in tearDown, so the recorder of
        // a finished test stops collecting events.
        EventBus.getInstance().getChannel(8).register(recorder, 2000);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().getChannel(8).unregister(recorder);
        Preferences.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", "");
    }

    /**
     * Polls for up to 15 seconds, idling the main looper so posted callbacks run, and returns as
     * soon as any one of the ids has been seen. On timeout it returns quietly, and the caller's
     * assertions fail instead.
     */
    private void waitForEvent(int... ids) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : ids) {
                if (events.containsKey(id)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void partnerReplyEndingAtTheNumberIsRead() {
        // The number after the final >> loses its leading 880, so 8801612345678 gives 1612345678,
        // whose first two digits, 16, are the operator code.
        VerifiedPartnerData data = LoginController.getInstance().parseMsisdnVerification("msisdn>>Value>>8801612345678", 1);

        assertEquals("1612345678", data.getPartnerVerificationDataObj());
        assertEquals("16", data.getOperatorCode());
    }

    @Test
    public void partnerCheckStoresTheVerifiedNumber() throws Exception {
        LoginController.getInstance().requestRobiVerification();
        // Either 182 or 183 ends the wait, but the assertion then requires 182.
        waitForEvent(182, 183);

        assertTrue(events.containsKey(182));
        assertEquals("bd_robi", LoginController.getInstance().getCarrierKey());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        LoginController.getInstance().loginWithOtp("8801812300001", "0000", null, "BD");
        waitForEvent(196, 197);

        assertEquals(R.string.error_verification_code_not_matching, events.get(197));
    }

    @Test
    public void blockedUserIsReportedSuspended() throws Exception {
        // Clearing the stored code first makes sure the code read later comes from this request
        // and not an earlier one.
        Preferences.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
        LoginController.getInstance().requestOtp(UtterApp.appContext, "8801900000009");
        waitForEvent(195, 129);
        String code = Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");

        LoginController.getInstance().loginWithOtp("8801900000009", code, null, "BD");
        waitForEvent(196, 197, 234);

        // Only a non-empty payload is required for the suspended event here.
        assertTrue(events.containsKey(234));
        assertTrue(((String) events.get(234)).length() > 0);
    }

    @Test
    public void referrerAttributionFollowsBranchThenPlay() {
        // A clicked link payload wins over the Play referrer: its utter_group_id is used before
        // ~campaign, ~channel becomes the medium, and the paid advertising feature selects the ads
        // source.
        String fbBranch = "{\"+clicked_branch_link\":true,\"utter_group_id\":\"g7\",\"~channel\":\"whatsapp\",\"~campaign\":\"spring\",\"~feature\":\"paid advertising\"}";
        assertEquals("{\"utmCampaign\":\"g7\",\"utmSource\":\"Facebook Ads\",\"utmMedium\":\"whatsapp\"}", referrer(fbBranch, "utm_source=x&utm_campaign=y"));
        // Without a group id or that feature, ~campaign becomes the campaign and the source is the
        // link service's own name.
        assertEquals("{\"utmCampaign\":\"spring\",\"utmSource\":\"Branch\",\"utmMedium\":\"sms\"}",
                referrer("{\"+clicked_branch_link\":true,\"~channel\":\"sms\",\"~campaign\":\"spring\"}", ""));
        // An unclicked Branch payload falls through to the Play referrer.
        assertEquals("{\"utmCampaign\":\"42\",\"utmSource\":\"Google Ads\",\"utmMedium\":\"UAC\"}",
                referrer("{\"+clicked_branch_link\":false,\"utter_group_id\":\"g7\"}", "campaignid=42%26adsplayload=p%26conv=9"));
        // From the Play referrer, a paid advertising or marketing medium selects the source and
        // moves utm_source into the medium. Other values, as in the last case, pass through
        // unchanged. A pcampaignid value gives its middle pipe-separated part as the medium, with
        // no campaign.
        assertEquals("{\"utmCampaign\":\"c1\",\"utmSource\":\"Facebook Ads\",\"utmMedium\":\"fb\"}", referrer("", "utm_source=fb&utm_medium=paid%20advertising&utm_campaign=c1"));
        assertEquals("{\"utmCampaign\":\"c2\",\"utmSource\":\"Branch\",\"utmMedium\":\"ig\"}", referrer("", "utm_source=ig&utm_medium=marketing&utm_campaign=c2"));
        assertEquals("{\"utmSource\":\"Google Ads\",\"utmMedium\":\"youtubeads\"}", referrer("", "pcampaignid=inline|youtubeads|v1"));
        assertEquals("{\"utmSource\":\"google-play\",\"utmMedium\":\"organic\"}", referrer("", "utm_source=google-play&utm_medium=organic"));
    }

    /**
     * Both payloads are set on every call, so no case inherits the preferences left by the
     * previous one.
     */
    private String referrer(String branchPayload, String playPayload) {
        Preferences.getInstance().putString("BRANCH_REFERRAL_PAYLOAD", branchPayload);
        Preferences.getInstance().putString("GOOGLE_PLAY_REFERRAL_PAYLOAD", playPayload);
        return JsonUtils.toJson(LoginController.getInstance().buildReferrerInfo());
    }
}
