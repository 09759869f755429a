/*
 * Receives the result of the Facebook login started by the fragment's Facebook button and hands
 * the current profile to fragment.loginWithFacebook. If the SDK has no profile yet, a
 * FacebookProfileTracker waits for it. On cancel or error the button is re-enabled so the user can
 * try again.
 */
package com.dordavia.sling.ui;

import android.util.Log;
import android.widget.Toast;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final MobileVerificationNumberInputFragment fragment;
    ProfileTracker profileTracker;

    FacebookLoginCallback(MobileVerificationNumberInputFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The profile can arrive after the login result. Building the tracker starts it listening,
        // and it is kept in this field so the tracker can stop itself.
        if(Profile.getCurrentProfile() == null) {
            // wait for the profile to be loaded before logging in
            profileTracker = new FacebookProfileTracker(this);
        } else {
            Profile profile = Profile.getCurrentProfile();
            if(profile != null){
                fragment.loginWithFacebook(profile);
            }else{
                onCancel();
            }

        }
    }

    @Override
    public void onCancel() {
        Toast.makeText(fragment.getContext(), R.string.msg_login_cancelled, Toast.LENGTH_SHORT).show();
        fragment.facebookLoginButton.setEnabled(true);
        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Facebook Login cancelled");
    }

    @Override
    public void onError(FacebookException e) {
        // Unlike onCancel, no toast is shown here; the button is re-enabled and the message is
        // only logged.
        fragment.facebookLoginButton.setEnabled(true);
        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Facebook Login error : "+ e.getMessage());
    }
}
