/*
 * Keeps only the start times of open screens. trackEvent, trackScreen and endScreen each write one
 * line at priority 4 (INFO).
 */
package com.dordavia.sling.analytics;

import android.app.Activity;
import android.os.SystemClock;

import com.common.framework.logging.Logger;

import java.util.HashMap;

/**
 * App analytics: events and screen views. No analytics service is configured, so each hit is
 * written to the log.
 */
public class Analytics {

	private static Analytics instance;

	/** Start time of each screen being viewed, by screen tag. */
	private HashMap<String, Long> screenStarts = new HashMap<String, Long>();

	public static synchronized Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public void trackEvent(AnalyticsEvent event) {
		Logger.log(4, "Analytics", "event " + event);
	}

	public void trackScreen(Activity activity, String screenTag, AnalyticsEvent event) {
		// elapsedRealtime is not changed by wall-clock adjustments. A second trackScreen for the
		// same tag before endScreen overwrites the first start time.
		screenStarts.put(screenTag, SystemClock.elapsedRealtime());
		Logger.log(4, "Analytics", "screen start " + screenTag + " " + event);
	}

	public void endScreen(Activity activity, String screenTag) {
		// Because the entry is removed, a second endScreen for the tag, or one without a
		// trackScreen, logs no duration.
		Long start = screenStarts.remove(screenTag);
		Logger.log(4, "Analytics", "screen end " + screenTag + (start != null ? " after " + (SystemClock.elapsedRealtime() - start) + " ms" : ""));
	}
}
