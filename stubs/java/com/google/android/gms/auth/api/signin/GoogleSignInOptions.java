// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// f is DEFAULT_SIGN_IN; the Builder's a()/b()/c() request the email, profile and id, d() is build().
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions f = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder a() {
            return this;
        }

        public Builder b() {
            return this;
        }

        public Builder c() {
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
