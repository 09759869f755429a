// Stand-in for the Branch SDK (io.branch.referral.Branch under its obfuscated name c): b() is
// getInstance(), a(listener, Uri, Activity) initSession, i() logout. No Branch service here:
// initSession answers that there is no referral (an error, no parameters).
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class c {

    private static final c instance = new c();

    public interface e {
        void a(JSONObject referringParams, io.branch.referral.e error);
    }

    public static c b() {
        return instance;
    }

    public boolean a(e listener, Uri data, Activity activity) {
        listener.a(null, new io.branch.referral.e("no referral"));
        return true;
    }

    public void i() {
        Log.d("Branch", "logout");
    }
}
