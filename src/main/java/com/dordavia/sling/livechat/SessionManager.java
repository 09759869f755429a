/*
 * Holds the signed-in flag, read from preferences under USER_LOGGED_IN, and a single in-memory
 * active session shared through the eager singleton. hasActiveSession and getActiveSession read
 * that field, and endSession clears it.
 */
package com.dordavia.sling.livechat;

import com.common.framework.logging.Logger;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.SessionEndReason;

/**
 * The signed-in state and the tutoring session in progress, if any.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";

    private static final SessionManager instance = new SessionManager();

    private Session activeSession;

    public static SessionManager getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        // False when the preference has never been stored.
        return Preferences.getInstance().getBoolean("USER_LOGGED_IN", false);
    }

    public boolean hasActiveSession() {
        return activeSession != null;
    }

    public Session getActiveSession() {
        return activeSession;
    }

    public void endSession() {
        activeSession = null;
    }

    public void reportSessionEnd(SessionEndReason reason, long sessionId) {
        // Only writes a log line; no session state changes here.
        Logger.log(4, TAG, "Session " + sessionId + " ended: " + reason);
    }
}
