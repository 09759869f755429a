// Stand-in for Google Play services' SmsRetrieverClient: startSmsRetriever() arms the delivery of
// the next SMS (as the real client does for one message), which SmsRetriever.deliver broadcasts.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    private static Context armedContext;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    public Task<Void> startSmsRetriever() {
        synchronized (SmsRetrieverClient.class) {
            // Stays armed until a message arrives, with no timeout, whereas the real retriever
            // broadcasts a timeout status after five minutes.
            armedContext = context;
        }
        return Tasks.forResult(null);
    }

    static void deliver(String phoneNo, String message) {
        final Context target;
        synchronized (SmsRetrieverClient.class) {
            target = armedContext;
            armedContext = null;
        }
        if (target == null) {
            Log.i("SmsRetriever", "SMS to " + phoneNo + " dropped: retriever not started");
            return;
        }
        final Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.setPackage(target.getPackageName());
        intent.putExtra(SmsRetriever.EXTRA_STATUS, SmsRetriever.STATUS_SUCCESS);
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.sendBroadcast(intent);
            }
        });
    }
}
