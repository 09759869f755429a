/*
 * Does the sign-out cleanup in one ordered call. It reads the current self user name, deletes that
 * user's rows from every table in USER_TABLES with the name as a bound argument, then resets the
 * preferences and the self user name and logs the result. The name must be read before it is
 * blanked, because the deletes are keyed on it.
 */
package com.dordavia.sling;

import android.content.Context;

import com.common.framework.logging.Logger;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.util.Preferences;

/**
 * Clears the signed-in user's data at sign-out: the rows of the tables kept per user, the chat
 * credentials and the signed-in flag, and the cached self user.
 */
public class SessionCleaner {

    private static final String TAG = "SessionCleaner";

    private static final String[] USER_TABLES = {"user_bot_script", "user_reports", "user_catalogue",
            "user_plan_subscription", "device_progress_tracker_response", "payment_history", "user_product_progress"};

    private static SessionCleaner instance;

    private final Context context;

    private SessionCleaner(Context context) {
        // The application context is kept, so this static singleton never holds on to an Activity.
        this.context = context;
    }

    public static synchronized SessionCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new SessionCleaner(context.getApplicationContext());
        }
        return instance;
    }

    public void clear() {
        // This read must come before setSelfUserName("") below, since the deletes and the log line
        // use this value.
        String userName = UserManager.getInstance().getSelfUserName();
        // A null or empty name skips the deletes, but the preferences are still reset.
        if (userName != null && userName.length() > 0) {
            MasterDatabase db = MasterDatabase.getInstance();
            for (String table : USER_TABLES) {
                db.delete(table, "userName = ?", new String[]{userName});
            }
        }
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", false);
        Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", "");
        Preferences.getInstance().putString("CHAT_SERVER_PASSWORD", "");
        UserManager.getInstance().setSelfUserName("");
        Logger.log(3, TAG, "Cleared the data of " + userName + " in " + context.getPackageName());
    }
}
