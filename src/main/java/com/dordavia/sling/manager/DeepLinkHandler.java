/*
 * Records each followed deep link as one analytics event, using a lazily created singleton.
 */
package com.dordavia.sling.manager;

import android.app.Activity;
import android.net.Uri;

import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;

/**
 * Records each deep link the app follows; the screens then open its target.
 */
public class DeepLinkHandler {

    private static DeepLinkHandler instance;

    /**
     * Created on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized DeepLinkHandler getInstance() {
        if (instance == null) {
            instance = new DeepLinkHandler();
        }
        return instance;
    }

    public void handle(Activity activity, Uri uri, boolean fromNotification) {
        // The label is the link's last path segment plus the activity's simple name, e.g. "42
        // MainActivity" for a link ending in /course/42. A link without a path segment gives "null
        // MainActivity".
        Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("DeepLink", fromNotification ? "NOTIFICATION_OPENED" : "LINK_OPENED",
                uri.getLastPathSegment() + " " + activity.getClass().getSimpleName()).build());
    }
}
