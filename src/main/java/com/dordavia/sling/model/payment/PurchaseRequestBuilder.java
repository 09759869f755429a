/*
 * Each setter writes one field of a single PurchaseRequest and returns the builder, so calls chain
 * in any order. Unset fields keep their defaults: null for strings and boxed values, 0 for ints.
 * Nothing checks that any field was set before build.
 */
package com.dordavia.sling.model.payment;

/**
 * Builds a PurchaseRequest field by field.
 */
public class PurchaseRequestBuilder {

    /**
     * Created once together with the builder, so every build call hands back this same instance.
     */
    private final PurchaseRequest request = new PurchaseRequest();

    public PurchaseRequestBuilder setUserName(String userName) {
        request.userName = userName;
        return this;
    }

    public PurchaseRequestBuilder setPlanId(String planId) {
        request.planId = planId;
        return this;
    }

    public PurchaseRequestBuilder setPaymentMode(String paymentMode) {
        request.paymentMode = paymentMode;
        return this;
    }

    /** A PaymentManager.PaymentStatus ordinal. */
    public PurchaseRequestBuilder setPaymentStatus(int paymentStatus) {
        request.paymentStatus = paymentStatus;
        return this;
    }

    public PurchaseRequestBuilder setPaymentStatusCode(int paymentStatusCode) {
        request.paymentStatusCode = paymentStatusCode;
        return this;
    }

    public PurchaseRequestBuilder setOrderId(String orderId) {
        request.orderId = orderId;
        return this;
    }

    /**
     * Takes a boxed Long, so passing null leaves paymentTS null rather than 0.
     */
    public PurchaseRequestBuilder setPaymentTS(Long paymentTS) {
        request.paymentTS = paymentTS;
        return this;
    }

    public PurchaseRequestBuilder setTransactionId(String transactionId) {
        request.transactionId = transactionId;
        return this;
    }

    /**
     * A null argument leaves the gateway type null, which is kept apart from any int value.
     */
    public PurchaseRequestBuilder setInAppPaymentGatewayType(Integer type) {
        request.inAppPaymentGatewayType = type;
        return this;
    }

    public PurchaseRequestBuilder setCatalogueId(int catalogueId) {
        request.catalogueId = catalogueId;
        return this;
    }

    public PurchaseRequestBuilder setCategoryId(int categoryId) {
        request.categoryId = categoryId;
        return this;
    }

    public PurchaseRequestBuilder setProductId(int productId) {
        request.productId = productId;
        return this;
    }

    /**
     * Returns the live request, not a copy. Setters called after build still change the object
     * already returned, and calling build twice gives the same object.
     */
    public PurchaseRequest build() {
        return request;
    }
}
