// Stand-in for the payment services the app cannot reach here: Google Play in-app billing, Paytm,
// Fortumo and carrier (Robi) billing, plus the ledger of the Razorpay stand-in. A charge is unpaid
// unless a test's own call to setAnswerPaid(true) says otherwise. The backend replacement asks
// isPaid() to confirm a transaction before it records a purchase.
package com.dordavia.sling.stubs.billing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BillingStandIn {

    private static boolean answerPaid;
    private static final Set<String> paidTransactions = Collections.synchronizedSet(new HashSet<String>());

    /** For tests: whether the next charges are paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Charges through the named service; the transaction id of a paid charge, or null (unpaid). */
    public static String charge(String service) {
        return answerPaid ? record(service) : null;
    }

    /** Records a paid transaction of the named service and returns its id. */
    public static String record(String service) {
        String transactionId = service + "_" + UUID.randomUUID().toString().replace("-", "");
        paidTransactions.add(transactionId);
        return transactionId;
    }

    public static boolean isPaid(String transactionId) {
        return transactionId != null && paidTransactions.contains(transactionId);
    }
}
