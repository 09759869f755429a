/*
 * A Handler bound to the main looper, so posted work runs on the UI thread whichever thread
 * created the handler.
 */
package com.dordavia.sling.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper.
 */
public class MainThreadHandler extends Handler {

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
