// Stand-in for the Facebook SDK (com.facebook.login.LoginManager). No Facebook service here: a login
// answers cancelled unless a test's own call has set a profile with setTestAccount; logging out
// clears it. The answer is posted to the main thread, as the SDK's answer arrives later.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private static Profile testAccount;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the profile the next login answers with (null: cancelled). */
    public static void setTestAccount(Profile profile) {
        testAccount = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager argument is ignored; the SDK hands the result to the callback
        // through that manager's onActivityResult.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final Profile profile = testAccount;
        // The fragment and the permissions are ignored, and no login screen or activity is
        // started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (profile == null) {
                    target.onCancel();
                } else {
                    Profile.setCurrentProfile(profile);
                    target.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logOut() {
        testAccount = null;
        Profile.setCurrentProfile(null);
    }
}
