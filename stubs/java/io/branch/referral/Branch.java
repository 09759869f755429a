// Stand-in for the Branch SDK (io.branch.referral.Branch). No Branch service here: initSession
// answers that there is no referral (an error, no parameters).
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class Branch {

    private static final Branch instance = new Branch();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        listener.onInitFinished(null, new BranchError("no referral"));
        return true;
    }

    public void logout() {
        // Only logs, unlike the SDK's logout, which clears the session's user identity.
        Log.d("Branch", "logout");
    }
}
