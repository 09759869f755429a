// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn). No Google
// account service here: a sign-in answers cancelled (status 12501) unless a test's own call has set
// an account with setTestAccount; signing out clears it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static GoogleSignInAccount testAccount;

    private GoogleSignIn() {
    }

    /** Test hook: the account the next sign-in answers with (null: cancelled). */
    public static void setTestAccount(GoogleSignInAccount account) {
        testAccount = account;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The intent is ignored, and the answer comes only from setTestAccount, whereas the real call
     * reads the sign-in result from the intent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (testAccount == null) {
            return Tasks.forException(new ApiException(12501));
        }
        return Tasks.forResult(testAccount);
    }
}
