/*
 * onReceive accepts only a successful SMS Retriever broadcast and takes the first standalone
 * four-digit number from the message. It stores that number in Preferences before calling
 * Analytics.track, so the code is already in place when anything reacts to the event.
 */
package com.dordavia.sling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.framework.logging.Logger;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.util.Preferences;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the verification SMS from the SMS Retriever, stores its 4-digit code as
 * MOBILE_NO_VERIFICATION_CODE_RECEIVED and publishes event 129 (channel 8), on which
 * OtpVerificationFragment fills in and submits the code.
 */
public class SmsCodeReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsCodeReceiver";
    /**
     * The word boundaries on both sides require exactly four digits. Code 4821. gives 4821, while
     * 123456 matches nothing.
     */
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4})\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing status reads as -1 and is rejected like a failed one.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null
                || extras.getInt(SmsRetriever.EXTRA_STATUS, -1) != SmsRetriever.STATUS_SUCCESS) {
            return;
        }
        // A missing message becomes empty text, in which no code is found and nothing is stored.
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
        Matcher matcher = CODE.matcher(message);
        if (matcher.find()) {
            Logger.log(3, TAG, "Verification code received by SMS");
            Preferences.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", matcher.group(1));
            Analytics.track(8, 129, null);
        }
    }
}
