/*
 * Channel.deliver compares each return value with these constants, and only EVENT_CONSUMED stops
 * delivery to lower-priority listeners.
 */
package com.common.framework.events;

/**
 * Receives events published on an EventBus channel.
 * Return 1 when the event is consumed (delivery stops), 2 when handled (delivery goes on),
 * 3 when not handled.
 */
public interface EventListener {
    int EVENT_CONSUMED = 1;
    int EVENT_HANDLED = 2;
    int EVENT_NOT_HANDLED = 3;

    int eventNotify(int eventId, Object data);
}
