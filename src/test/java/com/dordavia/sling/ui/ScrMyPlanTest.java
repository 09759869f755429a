/*
 * Tests the plan purchase screen against a locally started backend, covering card payment, coupon
 * payment and a locked topic opening after a purchase. Each test calls signInWithPlans to sign a
 * user in and wait for the plans, then pays through openPlansAndChoose and reads the outcome with
 * resultShown. A card payment starts ScrRazorPayment for a result, runs it, and passes its result
 * code and intent back to the plans screen. Every activity is opened through open so that tearDown
 * can destroy it and reset the static paid answer on Checkout before the next test.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.PlanRoutes;
import com.dordavia.sling.stubs.backend.Users;
import com.dordavia.sling.util.Preferences;
import com.razorpay.Checkout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrMyPlanTest {

    /** Activities this test opened, destroyed after it. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs after every test, so no activity or paid answer is carried into the next test, even one
     * that failed partway.
     */
    @After
    public void tearDown() {
        // The paid answer is static, so without this reset a test that set it to true would make
        // the next test's first card payment succeed.
        Checkout.setAnswerPaid(false);
        for (ActivityController<?> controller : opened) {
            // Takes each activity through the rest of its lifecycle, so none stays resumed while
            // the next test runs.
            controller.pause().stop().destroy();
        }
        // The list is static, so without clearing it the next tearDown would try to destroy these
        // controllers a second time.
        opened.clear();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the caller looks them up.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Signs the user of this phone number in and loads the plans from the backend. */
    private static void signInWithPlans(String phone) throws Exception {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        // The base URL is read back from Backend after it starts rather than built from the
        // property, so the app calls whatever address the backend really uses.
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        UserManager.getInstance().setSelfUserName(Users.loginByPhone(phone).userName);
        // syncPlans returns before the plans arrive, so the loop below waits for them.
        PlanRepository.getInstance().syncPlans(true);
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, and idles the main looper on
        // each pass so callbacks posted there run; if no premium plan turns up, the loop simply
        // ends and later assertions fail.
        for (int i = 0; i < 100 && !PlanRepository.getInstance().isPremiumPlan(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void webPaymentUnpaidKeepsContentLockedAndPaidRecordsTheSubscription() throws Exception {
        signInWithPlans("8801712345678");

        // Checkout answers unpaid at this point because tearDown reset it, so the first payment
        // must fail and leave the user unsubscribed.
        assertEquals(R.string.msg_payment_failed, payByCard());
        assertFalse(PlanRepository.getInstance().isSubscribed());

        // The same user then pays again with a paid answer, which shows that the earlier failure
        // did not block a later purchase.
        Checkout.setAnswerPaid(true);
        assertEquals(R.string.msg_payment_success, payByCard());
        assertTrue(PlanRepository.getInstance().isSubscribed());
    }

    @Test
    public void couponPaysOnlyWithACouponOfThePlan() throws Exception {
        signInWithPlans("8801712345670");

        // An unknown code is refused before any coupon exists.
        assertEquals(R.string.msg_payment_failed, payByCoupon("NOSUCHCOUPON"));
        assertFalse(PlanRepository.getInstance().isSubscribed());
        PlanRoutes.issueCoupon("SLINGFREE", 1);
        // The coupon is issued in upper case and entered in lower case, and the test expects this
        // to pay.
        assertEquals(R.string.msg_payment_success, payByCoupon("slingfree"));
        assertTrue(PlanRepository.getInstance().isSubscribed());
    }

    @Test
    public void paidPurchaseOpensALockedTopic() throws Exception {
        signInWithPlans("8801712345692");
        Checkout.setAnswerPaid(true);
        assertEquals(R.string.msg_payment_success, payByCard());

        // fetchCatalogue returns before the catalogue arrives, so the loop polls, about 5 seconds
        // at most, until product 101 can be looked up.
        CatalogueManager.getInstance().fetchCatalogue();
        for (int i = 0; i < 100 && CatalogueManager.getInstance().getProduct(101) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CatalogueManager.getInstance().saveProductSelection(101, 11, 1);
        // The logged-in flag is set before ScrHome opens, so the home screen starts as it would
        // for a signed-in user.
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", true);
        ScrHome home = open(ScrHome.class, new Intent());
        // Clicking the topic titled "Saying goodbye" must start ScrBotChatConversation, which
        // shows that the paid purchase unlocked it.
        ScrCatalogueTest.waitFor(home.getWindow().getDecorView(), "Saying goodbye").performClick();
        assertEquals(ScrBotChatConversation.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private int payByCoupon(String code) throws Exception {
        // Argument 3 is passed on as the view id to click.
        ScrMyPlan plans = openPlansAndChoose(3);
        ((EditText) plans.findViewById(R.id.etCouponCode)).setText(code);
        plans.findViewById(R.id.btnApplyCoupon).performClick();
        return resultShown(plans);
    }

    /** Opens the plans screen, checks the price and clicks the payment option of this method id. */
    private static ScrMyPlan openPlansAndChoose(int paymentMethodId) {
        ScrMyPlan plans = open(ScrMyPlan.class, new Intent().putExtra("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The displayed price must contain "999" before any payment option is chosen.
        assertTrue(((TextView) plans.findViewById(R.id.tvTopUpAmount)).getText().toString().contains("999"));
        RecyclerView options = (RecyclerView) plans.findViewById(R.id.rvPaymentItems);
        // Under Robolectric a RecyclerView creates no item views until it is measured and laid
        // out, so without this the payment option could not be found by id.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        plans.findViewById(paymentMethodId).performClick();
        // Runs the work the click posted to the main looper, so the payment flow has started
        // before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return plans;
    }

    /** Pays by card through ScrRazorPayment and returns the result shown. */
    private int payByCard() throws Exception {
        ScrMyPlan plans = openPlansAndChoose(6);

        // The shadow records the activity started for a result instead of launching it, and this
        // step reads that record.
        ShadowActivity.IntentForResult checkout = shadowOf(plans).getNextStartedActivityForResult();
        assertEquals(ScrRazorPayment.class.getName(), checkout.intent.getComponent().getClassName());
        // The checkout screen is opened with the very same intent, so it sees the extras the plans
        // screen put in it.
        ScrRazorPayment razorpay = open(ScrRazorPayment.class, checkout.intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The checkout screen must have finished itself, because its result code and result intent
        // are read on the next line.
        assertTrue(razorpay.isFinishing());
        // Delivers the checkout result to the plans screen as if the started activity had
        // returned, matching the request by its intent.
        shadowOf(plans).receiveResult(checkout.intent, shadowOf(razorpay).getResultCode(), shadowOf(razorpay).getResultIntent());
        return resultShown(plans);
    }

    /** The payment result message shown, as a string resource id. */
    private static int resultShown(ScrMyPlan plans) throws Exception {
        // Waits, about 5 seconds at most, for tvPaymentResult to exist; if it never appears,
        // result stays null and the comparison below throws.
        TextView result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = (TextView) plans.findViewById(R.id.tvPaymentResult);
        }
        // Maps the shown text back to one of three message ids; 0 matches none, so any assertion
        // on the result then fails.
        for (int id : new int[]{R.string.msg_payment_success, R.string.msg_payment_pending, R.string.msg_payment_failed}) {
            if (plans.getString(id).equals(result.getText().toString())) {
                return id;
            }
        }
        return 0;
    }
}
