/*
 * Hands each event id and payload straight to the numbered EventBus channel; nothing is stored or
 * filtered here.
 */
package com.dordavia.sling.ui;

import com.common.framework.events.EventBus;

/**
 * Publishes app events on the event bus (not analytics tracking).
 */
public class Analytics {

    public static void track(int channel, int eventId, Object data) {
        EventBus.getInstance().getChannel(channel).publish(eventId, data);
    }
}
