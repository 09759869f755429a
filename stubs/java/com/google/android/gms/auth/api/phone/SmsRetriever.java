// Stand-in for Google Play services' SMS Retriever API (com.google.android.gms.auth.api.phone.SmsRetriever):
// an SMS that the backend replacement sends while the retriever is armed reaches the app as the
// SMS_RETRIEVED broadcast, with the extras of the real API (EXTRA_STATUS is a status code here).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    /** EXTRA_STATUS value of a delivered message (CommonStatusCodes.SUCCESS). */
    public static final int STATUS_SUCCESS = 0;

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context.getApplicationContext());
    }

    /**
     * The SMS network as the backend replacement sees it: the message reaches this device if its
     * retriever is armed, else it is dropped.
     */
    public static void deliver(String phoneNo, String message) {
        // Any message text is handed on, whereas the real retriever passes only messages that
        // carry the app's hash string.
        SmsRetrieverClient.deliver(phoneNo, message);
    }
}
