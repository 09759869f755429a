/*
 * Fields are package-private so PurchaseRequestBuilder can set them directly. paymentTS and
 * inAppPaymentGatewayType are boxed so they can stay null, while the int fields default to 0.
 */
package com.dordavia.sling.model.payment;

/**
 * A purchase as sent to the backend (POST_SAVE_PURCHASE); built by PurchaseRequestBuilder.
 */
public class PurchaseRequest {

    String userName;
    String planId;
    String paymentMode;
    int paymentStatus;
    int paymentStatusCode;
    String orderId;
    Long paymentTS;
    String transactionId;
    Integer inAppPaymentGatewayType;
    int catalogueId;
    int categoryId;
    int productId;

    public void setmOrderId(String orderId) {
        this.orderId = orderId;
    }
}
