/*
 * Ordinals are SUCCESS 0, PENDING 1 and FAILED 2; reordering the constants changes the meaning of
 * values already sent.
 */
package com.dordavia.sling.controller;

/**
 * Payment outcomes; their ordinals travel as EXTRA_PAYMENT_STATUS.
 */
public class PaymentManager {

    public enum PaymentStatus {
        SUCCESS, PENDING, FAILED
    }
}
