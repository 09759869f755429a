/*
 * Waits for the Facebook profile after a successful login, then hands it to the fragment's
 * loginWithFacebook.
 */
package com.dordavia.sling.ui;

import com.facebook.Profile;
import com.facebook.ProfileTracker;

class FacebookProfileTracker extends ProfileTracker {

    final FacebookLoginCallback callback;
    FacebookProfileTracker (FacebookLoginCallback callback){
        this.callback = callback;
    }

    @Override
    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
        // Stopping through the callback's stored reference means only the first profile change is
        // handled.
        callback.profileTracker.stopTracking();
        // A cleared profile (logout) starts no login.
        if (currentProfile != null)
            callback.fragment.loginWithFacebook(currentProfile);
    }
}
