/*
 * One shared tracker turns each event into a single log line at level 4 and keeps nothing
 * afterward.
 */
package com.dordavia.sling.livechat;

import com.common.framework.logging.Logger;

import java.util.HashMap;

/**
 * Named user events with attributes (payments, live chats, referrals, sign-out). No analytics
 * service is configured, so each event is written to the log with the user it belongs to.
 */
public class EventTracker {

	public static final String KEY_TITLE = "Title";
	public static final String KEY_PAYMENT_METHOD = "Payment method";
	public static final String KEY_PARTNER_DATA = "Partner data";

	public static final String EVENT_OPENED_WITH_TITLE = "Opened with title";
	public static final String EVENT_PAYMENT_OPTION_CLICKED = "Payment option clicked";
	public static final String EVENT_LIVE_CHAT_OPENED = "Live chat opened";
	public static final String EVENT_PARTNER_VERIFICATION = "Partner verification";
	public static final String EVENT_BRANCH_REFERRAL = "Branch referral";
	public static final String EVENT_PLAY_REFERRAL = "Play referral";
	public static final String EVENT_SIGN_OUT = "Sign out";

	private static EventTracker instance;

	/**
	 * Set by setUserName; every event logged before that prints the user as null.
	 */
	private String userName;

	public static synchronized EventTracker getInstance() {
		if (instance == null) {
			instance = new EventTracker();
		}
		return instance;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** attributes may be null. */
	public void trackEvent(String event, HashMap<String, Object> attributes) {
		// Attributes print through the map's toString, for example "Sign out user=u1
		// {Title=Intro}", and null attributes print as "null".
		Logger.log(4, "EventTracker", event + " user=" + userName + " " + attributes);
	}

	/** An event whose single attribute is a raw payload (a referral). */
	public void track(String event, String payload) {
		// The payload is appended as given after "payload=".
		Logger.log(4, "EventTracker", event + " user=" + userName + " payload=" + payload);
	}
}
