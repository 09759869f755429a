/*
 * A single shared instance whose account, statistics and campaign calls only write a log line.
 * openHelp sends the user to an email composer addressed to the support address from the string
 * resources.
 */
package com.dordavia.sling.util;

import android.app.Activity;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;

/**
 * The Helpshift help desk. No Helpshift service is linked, so
 * support is never available through it and help is asked for by email instead.
 */
public class HelpShiftHelper {

    private static final String TAG = "HelpShiftHelper";
    private static final HelpShiftHelper instance = new HelpShiftHelper();

    public static HelpShiftHelper getInstance() {
        return instance;
    }

    public void identifyUser() {
        Logger.log(3, TAG, "identifyUser");
    }

    public void reportBotStats() {
        Logger.log(3, TAG, "reportBotStats");
    }

    public void logout() {
        Logger.log(3, TAG, "logout");
    }

    public boolean isSupportAvailable() {
        // Always false, so no help desk screen is offered through this class.
        return false;
    }

    public void openHelp(Activity activity, String subject) {
        // The body is empty; only the caller's subject describes the request.
        UiUtils.sendEmail(activity.getString(R.string.support_email), subject, "");
    }

    public void showCampaigns(Activity activity) {
        Logger.log(3, TAG, "No campaigns");
    }
}
