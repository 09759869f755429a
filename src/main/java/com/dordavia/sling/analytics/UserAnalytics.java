/*
 * setUserId stores the id that startSession later logs. The static methods only log their
 * arguments and use no instance state.
 */
package com.dordavia.sling.analytics;

import android.content.Context;
import android.os.Bundle;

import com.common.framework.logging.Logger;

/**
 * Per-user analytics: identity, sessions, sign-up and login. No analytics service is configured,
 * so each record is written to the log.
 */
public class UserAnalytics {

	private static UserAnalytics instance;

	private String userId;

	public static synchronized UserAnalytics getInstance() {
		if (instance == null) {
			instance = new UserAnalytics();
		}
		return instance;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		Logger.log(4, "UserAnalytics", "user id " + userId);
	}

	public void startSession() {
		// Logs null when called before setUserId.
		Logger.log(4, "UserAnalytics", "session start for " + userId);
	}

	/** A null identity clears the profile (sign-out). */
	public static void setProfileIdentity(Context context, String identity) {
		Logger.log(4, "UserAnalytics", "profile identity " + identity);
	}

	public static void pushProfile(Context context) {
		Logger.log(4, "UserAnalytics", "profile pushed");
	}

	public static void logSignUp(Context context, String method, Bundle data) {
		Logger.log(4, "UserAnalytics", "sign up by " + method + " " + data);
	}

	public static void logLogin(Context context, String method, Bundle data) {
		Logger.log(4, "UserAnalytics", "login by " + method + " " + data);
	}
}
