// Stand-in for the Play Install Referrer library (com.android.installreferrer.api.InstallReferrerClient).
// No Play Store here: the connection answers FEATURE_NOT_SUPPORTED (2), and the referrer is empty.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        // Called before startConnection returns; the library calls back only after binding its
        // service.
        listener.onInstallReferrerSetupFinished(2);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        return new ReferrerDetails();
    }

    public void endConnection() {
    }
}
