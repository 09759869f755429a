// Stand-in for Razorpay's com.razorpay.Checkout (Razorpay Android SDK, not served). open() answers
// the activity with onPaymentError (unpaid) unless a test's own call to setAnswerPaid(true) set a
// paid outcome; a paid answer is recorded in BillingStandIn's ledger, which the backend checks.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dordavia.sling.stubs.billing.BillingStandIn;

import org.json.JSONObject;

public class Checkout {

    public static final int PAYMENT_CANCELED = 2;

    private static boolean answerPaid;

    /** For tests: whether the next checkouts are paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void setImage(int drawableResId) {
    }

    /**
     * The options, such as the amount, are never read.
     */
    public void open(final Activity activity, JSONObject options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PaymentResultListener listener = (PaymentResultListener) activity;
                if (answerPaid) {
                    listener.onPaymentSuccess(BillingStandIn.record("pay"));
                } else {
                    listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled");
                }
            }
        });
    }

    /**
     * Does nothing, whereas the SDK's version clears the checkout user data it has stored.
     */
    public static void clearUserData(Context context) {
    }
}
