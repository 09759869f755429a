// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// a() is getId(), c() getEmail(), e() getDisplayName(), h() getPhotoUrl().
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String a() {
        return id;
    }

    public String c() {
        return email;
    }

    public String e() {
        return displayName;
    }

    public Uri h() {
        return photoUrl;
    }
}
