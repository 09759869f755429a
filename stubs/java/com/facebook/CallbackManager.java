// Stand-in for the Facebook SDK (com.facebook.CallbackManager): holds the login callback that the
// LoginManager stand-in answers.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, and nothing is dispatched, whereas the SDK's manager passes
                    // login results to the registered callback.
                    return false;
                }
            };
        }
    }
}
