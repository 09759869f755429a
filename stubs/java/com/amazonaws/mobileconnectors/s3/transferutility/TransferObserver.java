// Stand-in for the AWS Mobile SDK (aws-android-sdk-s3, not served): one transfer, whose state
// changes reach its listener on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int id;
    private final String filePath;
    private TransferListener listener;

    TransferObserver(int id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public int getId() {
        return id;
    }

    /** The local file of the transfer. */
    public String getAbsoluteFilePath() {
        return filePath;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    void changeState(final TransferState newState, final long bytes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (newState == TransferState.COMPLETED) {
                        listener.onProgressChanged(id, bytes, bytes);
                    }
                    listener.onStateChanged(id, newState);
                }
            }
        });
    }
}
