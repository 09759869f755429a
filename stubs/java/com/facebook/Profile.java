// Stand-in for the Facebook SDK (com.facebook.Profile). The current profile is set by the
// LoginManager stand-in.
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        // Trackers are told at once on the calling thread, and even when the profile has not
        // changed, whereas the SDK sends a local broadcast only when the profile differs.
        ProfileTracker.notifyChanged(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
