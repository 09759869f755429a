/*
 * Runs a plan purchase from its start to the backend's record of it. startPayment keeps the method
 * and processor in shared fields. For the web method it then opens ScrRazorPayment, whose result
 * returns through onPaymentResult; for the other methods it goes straight to savePurchase with the
 * coupon's product code or a billing transaction id. savePurchase posts the purchase, and
 * eventNotify takes the reply from channel 3, stores the subscriptions and publishes the outcome.
 * startPayment has to run first, because every later step reads payment.
 */
package com.dordavia.sling.livechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.controller.PaymentManager.PaymentStatus;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.payment.PaymentProcessor;
import com.dordavia.sling.stubs.billing.BillingStandIn;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.ui.ScrRazorPayment;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The payment client: keeps the signed-in user's plans and subscriptions current and runs a
 * payment by its method (web methods through ScrRazorPayment, the others through the billing
 * service), then has the backend record the purchase. Publishes on channel 8: 206 progress, 225
 * progress while recording, 229 paid (Bundle), 230 not paid (Bundle), 231 message, 168 unlocked.
 */
public class ChatClient implements EventListener {

    public static final String PAYMENT_METHOD_PAYTM = "paytm";
    public static final String PAYMENT_METHOD_COUPON = "coupon";
    public static final String PAYMENT_METHOD_IN_APP = "googleplay";
    public static final String PAYMENT_METHOD_FORTUMO = "fortumo";
    public static final String PAYMENT_METHOD_ROBI = "robi";
    public static final String PAYMENT_METHOD_METHOD_WEB = "razorpay";

    /**
     * The activity request code for ScrRazorPayment; onPaymentResult ignores results that carry
     * any other code.
     */
    public static final int REQUEST_WEB_PAYMENT = 1201;
    /**
     * The request code of the save call; eventNotify handles only replies that carry it.
     */
    static final int REQUEST_SAVE_PURCHASE = 9202;

    private static ChatClient instance = new ChatClient();

    /**
     * Set by startPayment and read by savePurchase and publishResult; a new payment replaces both
     * fields, so only one payment is tracked at a time.
     */
    private String paymentMethod;
    private PaymentProcessor payment;

    private ChatClient() {
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    public static ChatClient getInstance() {
        return instance;
    }

    /**
     * A new order id for the plan.
     */
    public static String getPaymentCode(String planId) {
        // For example, plan "P7" gives "SLING_P7_" followed by the current milliseconds, so two
        // calls for the same plan within the same millisecond give the same id.
        return "SLING_" + planId + "_" + System.currentTimeMillis();
    }

    /**
     * Brings the user's plans and subscriptions up to date (after sign-in or a change of group).
     */
    public void subscribe(String userName) {
        // A null or empty name does nothing.
        if (StringUtils.isNotEmpty(userName)) {
            PlanRepository.getInstance().syncPlans(true);
        }
    }

    /** The payment options the backend offers (stored with the plans). */
    public ArrayList<PaymentItem> getPaymentItems() {
        PaymentItem[] items = JsonUtils.fromJson(Preferences.getInstance().getString("PAYMENT_ITEMS", ""), PaymentItem[].class);
        // When fromJson gives null, for example when nothing is stored yet, the result is an empty
        // list rather than null.
        return items == null ? new ArrayList<PaymentItem>() : new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Starts the payment; false when it cannot start (no method, no signed-in user).
     */
    public boolean startPayment(String method, PaymentProcessor processor, Activity activity) {
        // A refused call stores nothing, so the fields still hold the previous payment.
        if (method == null || StringUtils.isEmpty(UserManager.getInstance().getSelfUserName())) {
            return false;
        }
        paymentMethod = method;
        payment = processor;
        // Only this branch finishes later: the method returns true at once, and the outcome
        // arrives through onPaymentResult.
        if (PAYMENT_METHOD_METHOD_WEB.equals(method)) {
            Intent intent = new Intent(activity, ScrRazorPayment.class);
            intent.putExtra("EXTRA_ORDER_ID", processor.getOrderId());
            intent.putExtra("EXTRA_AMOUNT", processor.getAmount());
            intent.putExtra("EXTRA_EMAIL_ID", processor.getEmail());
            intent.putExtra("EXTRA_CONTACT", processor.getPhone());
            intent.putExtra("EXTRA_PAYMENT_METHOD", processor.getWebMethod());
            activity.startActivityForResult(intent, REQUEST_WEB_PAYMENT);
        } else if (PAYMENT_METHOD_COUPON.equals(method)) {
            // The backend checks the coupon code in place of a payment.
            Analytics.track(8, 206, null);
            // The coupon's product code travels in the transaction id field of the purchase.
            savePurchase(processor.getProductCode());
        } else {
            Analytics.track(8, 206, null);
            // A null transaction id publishes FAILED, and the backend is never called.
            String transactionId = BillingStandIn.charge(method);
            if (transactionId == null) {
                publishResult(PaymentStatus.FAILED);
            } else {
                savePurchase(transactionId);
            }
        }
        return true;
    }

    /**
     * The result of ScrRazorPayment, passed on by the activity that started it.
     */
    public void onPaymentResult(int requestCode, Intent data) {
        // Results for other requests, and results that arrive before any payment was started, are
        // dropped.
        if (requestCode != REQUEST_WEB_PAYMENT || payment == null) {
            return;
        }
        if (data == null) {
            // Back pressed on the checkout: nothing was paid.
            Analytics.track(8, 231, UtterApp.appContext.getString(R.string.err_paytm_back_or_cancel));
            return;
        }
        // A missing status extra reads as FAILED.
        int status = data.getIntExtra("EXTRA_PAYMENT_STATUS", PaymentStatus.FAILED.ordinal());
        if (status == PaymentStatus.SUCCESS.ordinal()) {
            Analytics.track(8, 225, null);
            savePurchase(data.getStringExtra("EXTRA_TXN_ID"));
        } else {
            // Any status other than success is published unchanged, PENDING for example.
            publishResult(PaymentStatus.values()[status]);
        }
    }

    private void savePurchase(String transactionId) {
        Preferences preferences = Preferences.getInstance();
        // The catalogue, category and product ids come from Preferences and are -1 if they were
        // never stored. The status is always sent as SUCCESS, because only completed or coupon
        // payments reach this point.
        String data = JsonUtils.toJson(new PurchaseRequestBuilder()
                .setUserName(UserManager.getInstance().getSelfUserName())
                .setPlanId(payment.getPlanId())
                .setPaymentMode(paymentMethod)
                .setPaymentStatus(PaymentStatus.SUCCESS.ordinal())
                .setOrderId(payment.getOrderId())
                .setPaymentTS(System.currentTimeMillis())
                .setTransactionId(transactionId)
                .setCatalogueId(preferences.getInt("CURRENT_CATALOGUE_ID", -1))
                .setCategoryId(preferences.getInt("CURRENT_CATEGORY_ID", -1))
                .setProductId(preferences.getInt("CURRENT_PRODUCT_ID", -1))
                .build());
        // The reply comes back to eventNotify as event REQUEST_SAVE_PURCHASE.
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_SAVE_PURCHASE.getUrl(), data, RequestSender.jsonHeaders(), REQUEST_SAVE_PURCHASE, false, true);
    }

    private void publishResult(PaymentStatus status) {
        Bundle result = new Bundle();
        result.putInt("EXTRA_PAYMENT_STATUS", status.ordinal());
        result.putString("EXTRA_ORDER_ID", payment.getOrderId());
        result.putString("EXTRA_PLAN_ID", payment.getPlanId());
        // Only SUCCESS publishes 229; every other status publishes 230. Both carry the status
        // ordinal, the order id and the plan id.
        Analytics.track(8, status == PaymentStatus.SUCCESS ? 229 : 230, result);
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        if (eventId != REQUEST_SAVE_PURCHASE) {
            return 3;
        }
        ApiResponse response = (ApiResponse) data;
        JsonElement reply = response.getData();
        if (reply != null && reply.isJsonArray()) {
            // The reply holds the user's subscriptions, the new one included.
            PlanRepository.getInstance().storeSubscriptions(reply.getAsJsonArray());
            Analytics.track(8, 168, null);
            // The subscriptions are stored before success is published, so listeners that react to
            // 229 read the new plan.
            publishResult(PaymentStatus.SUCCESS);
        } else {
            // Refused by the backend: failed; no reply: the payment may still be recorded later.
            publishResult(response.getStatus() == 0 ? PaymentStatus.FAILED : PaymentStatus.PENDING);
        }
        return 1;
    }
}
