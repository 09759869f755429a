/*
 * A plain holder in which each constructor fills only the fields of one payment kind: carrier
 * billing, Fortumo, a product or coupon code, or a web payment by order. The rest stay null or
 * zero, so a reader must know which kind it holds before trusting a getter. planId is set by every
 * constructor.
 */
package com.dordavia.sling.payment;

import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.FortumoConfig;

/**
 * What one payment needs; ChatClient.startPayment runs it by the chosen method.
 */
public class PaymentProcessor {

    private String orderId;
    private String userId;
    private String amount;
    private String email;
    private String phone;
    private String planId;
    private int webMethod;
    private String productCode;
    private FortumoConfig fortumoConfig;
    private CarrierBillingConfig carrierBillingConfig;

    public PaymentProcessor(CarrierBillingConfig carrierBillingConfig, String planId) {
        this.carrierBillingConfig = carrierBillingConfig;
        this.planId = planId;
    }

    public PaymentProcessor(String orderId, String userId, String amount, String email, String phone, String planId) {
        // Leaves webMethod at -1, outside the 0 to 3 range that PaymentCodeProvider names.
        this(orderId, userId, amount, email, phone, planId, -1);
    }

    /** productCode: the store's product id (in-app) or a coupon code. */
    public PaymentProcessor(String productCode, String planId) {
        // webMethod keeps its default of 0 here, the same index that PaymentCodeProvider gives to
        // card.
        this.productCode = productCode;
        this.planId = planId;
    }

    public PaymentProcessor(FortumoConfig fortumoConfig, String planId) {
        this.fortumoConfig = fortumoConfig;
        this.planId = planId;
    }

    /** amount in the lowest currency unit; webMethod as in PaymentCodeProvider. */
    public PaymentProcessor(String orderId, String userId, String amount, String email, String phone, String planId, int webMethod) {
        this.orderId = orderId;
        this.userId = userId;
        // amount is kept as the given string; nothing here parses or checks it.
        this.amount = amount;
        this.email = email;
        this.phone = phone;
        this.planId = planId;
        this.webMethod = webMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getPlanId() {
        return planId;
    }

    public int getWebMethod() {
        return webMethod;
    }

    public String getProductCode() {
        return productCode;
    }
}
