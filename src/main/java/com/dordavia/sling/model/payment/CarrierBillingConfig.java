/*
 * Wraps one final PurchaseRequest set in the constructor. It has no getter, so only reflection can
 * read it.
 */
package com.dordavia.sling.model.payment;

/**
 * A purchase billed to the user's mobile carrier.
 */
public class CarrierBillingConfig {

    private final PurchaseRequest purchaseRequest;

    public CarrierBillingConfig(PurchaseRequest purchaseRequest) {
        this.purchaseRequest = purchaseRequest;
    }
}
