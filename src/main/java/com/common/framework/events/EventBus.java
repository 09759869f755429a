/*
 * Routes int-coded events to listeners grouped by channel id. getChannel creates one Channel per
 * id on first use. register keeps each channel's registrations sorted by descending priority, and
 * publish hands the event to deliver on the main thread. Delivery walks a copy of that list and
 * stops at the first listener that returns EVENT_CONSUMED. The channel map is guarded by the bus,
 * and each channel's registrations by that channel's own monitor.
 */
package com.common.framework.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide event bus made of numbered channels. Listeners are called in priority order
 * (highest first) on the main thread.
 */
public class EventBus {

    /**
     * Created on the first getInstance call under the class lock, so every thread shares one bus.
     */
    private static EventBus instance;

    /**
     * Channels are never removed, so the same id always gives back the same Channel together with
     * its listeners.
     */
    private final HashMap<Integer, Channel> channels = new HashMap<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized Channel getChannel(int channelId) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            channel = new Channel(channelId);
            channels.put(channelId, channel);
        }
        return channel;
    }

    public static class Channel {

        private final int channelId;
        private final ArrayList<Registration> registrations = new ArrayList<>();

        Channel(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }

        public synchronized void register(EventListener listener, int priority) {
            // Removing the listener first means one registered twice keeps a single entry, at its
            // newest priority.
            unregister(listener);
            int index = 0;
            // Entries of equal priority are skipped, so a newcomer goes after them and equal
            // priorities run in registration order. With priorities 1000, 500, 500, registering at
            // 500 inserts at index 3.
            while (index < registrations.size() && registrations.get(index).priority >= priority) {
                index++;
            }
            registrations.add(index, new Registration(listener, priority));
        }

        public synchronized void unregister(EventListener listener) {
            // Walking backwards lets remove(i) run without skipping the entry that shifts into
            // slot i. Identity (==), not equals, decides the match.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).listener == listener) {
                    registrations.remove(i);
                }
            }
        }

        /**
         * Delivers the event on the main thread: at once when called there, else posted to it.
         */
        public void publish(final int eventId, final Object data) {
            // On the main thread, listeners run before publish returns. From any other thread,
            // publish returns at once and delivery happens later, so data must stay usable until
            // then.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                deliver(eventId, data);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(eventId, data);
                    }
                });
            }
        }

        private void deliver(int eventId, Object data) {
            ArrayList<Registration> snapshot;
            synchronized (this) {
                // The copy is taken under the lock and the listeners are called outside it. A
                // listener may therefore register or unregister during delivery without disturbing
                // this pass, and such changes take effect on the next publish.
                snapshot = new ArrayList<>(registrations);
            }
            for (Registration registration : snapshot) {
                // Any other return value, EVENT_HANDLED and EVENT_NOT_HANDLED included, lets the
                // next listener run.
                if (registration.listener.eventNotify(eventId, data) == EventListener.EVENT_CONSUMED) {
                    break;
                }
            }
        }
    }

    private static class Registration {
        final EventListener listener;
        final int priority;

        Registration(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }
}
