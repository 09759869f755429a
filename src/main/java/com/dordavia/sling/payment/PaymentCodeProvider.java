/*
 * Maps a web payment method index to its name by array lookup; the single instance is created
 * eagerly.
 */
package com.dordavia.sling.payment;

/**
 * Names of the web payment methods (0 card, 1 net banking, 2 wallet, 3 UPI).
 */
public class PaymentCodeProvider {

    private static final String[] CODES = {"card", "netbanking", "wallet", "upi"};
    private static PaymentCodeProvider instance = new PaymentCodeProvider();

    public static PaymentCodeProvider getInstance() {
        return instance;
    }

    public String getPaymentCode(int webMethod) {
        // An index outside 0 to 3, such as -1, throws ArrayIndexOutOfBoundsException.
        return CODES[webMethod];
    }
}
