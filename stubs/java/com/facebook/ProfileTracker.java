// Stand-in for the Facebook SDK (com.facebook.ProfileTracker): tracks from construction.
package com.facebook;

import java.util.ArrayList;

public abstract class ProfileTracker {

    private static final ArrayList<ProfileTracker> trackers = new ArrayList<>();

    public ProfileTracker() {
        trackers.add(this);
    }

    public void stopTracking() {
        trackers.remove(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        // Trackers run directly on the caller's thread; the SDK delivers profile changes to them
        // through a local broadcast.
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
