/*
 * Fields are set only through the nested builder, and toString builds the text that Analytics puts
 * in its log lines.
 */
package com.dordavia.sling.analytics;

import java.util.TreeMap;

/**
 * One analytics hit: an event (category, action, label) or a screen view (screen name), with
 * optional custom dimensions.
 */
public class AnalyticsEvent {

	private String category;
	private String action;
	private String label;
	private String screenName;
	/**
	 * A TreeMap keeps dimensions sorted by index, so toString prints them in a stable order, such
	 * as {1=pro, 4=en}.
	 */
	private TreeMap<Integer, String> customDimensions = new TreeMap<Integer, String>();

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		if (screenName != null) {
			text.append("screen=").append(screenName).append(' ');
		}
		if (category != null) {
			// Written whenever category is set, so a null action or label prints as null, as in
			// category=quiz action=start label=null.
			text.append("category=").append(category).append(" action=").append(action).append(" label=").append(label).append(' ');
		}
		if (!customDimensions.isEmpty()) {
			text.append("dimensions=").append(customDimensions);
		}
		// trim drops the trailing space left by the screen or category part.
		return text.toString().trim();
	}

	public static class AnalyticsEventBuilder {

		private AnalyticsEvent event = new AnalyticsEvent();

		public AnalyticsEventBuilder() {
		}

		public AnalyticsEventBuilder(String category, String action, String label) {
			event.category = category;
			event.action = action;
			event.label = label;
		}

		public AnalyticsEventBuilder setScreenName(String screenName) {
			event.screenName = screenName;
			return this;
		}

		public AnalyticsEventBuilder setCustomDimension(int index, String value) {
			event.customDimensions.put(index, value);
			return this;
		}

		public AnalyticsEvent build() {
			// Returns the builder's own instance, so setter calls made after build still change
			// the event already returned.
			return event;
		}
	}
}
