/*
 * Holds read-only fields. The numeric method id and the method name are separate values, and
 * nothing here checks that they agree, so both must be kept in step by whoever supplies them.
 */
package com.dordavia.sling.model.payment;

/**
 * A payment option offered on the plans screen. The method id picks the branch of
 * UpgradePlanFragment.onClick (1 Paytm, 2 in-app, 3 coupon, 4 Fortumo, 5 carrier, 6-9 web).
 */
public class PaymentItem {

    private int paymentMethodId;
    private String paymentMethod;
    private String title;

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    /** One of the ChatClient.PAYMENT_METHOD_* names (picks the icon). */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getTitle() {
        return title;
    }
}
