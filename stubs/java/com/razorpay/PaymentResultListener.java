// Stand-in for Razorpay's com.razorpay.PaymentResultListener (Razorpay Android SDK, not served):
// the activity that opens Checkout receives the outcome through it.
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String razorpayPaymentId);

    void onPaymentError(int code, String response);
}
