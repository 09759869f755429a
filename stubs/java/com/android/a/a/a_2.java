// Stand-in for the Play Install Referrer library (InstallReferrerClient under its obfuscated name
// a_2): a(Context).a() is newBuilder(context).build(), a(listener) startConnection, b()
// getInstallReferrer, a() endConnection. No Play Store here: the connection answers
// FEATURE_NOT_SUPPORTED (2), and the referrer is empty.
package com.android.a.a;

import android.content.Context;
import android.os.RemoteException;

public class a_2 {

    public static Builder a(Context context) {
        return new Builder();
    }

    public static final class Builder {

        public a_2 a() {
            return new a_2();
        }
    }

    public void a(c listener) {
        listener.a(2);
    }

    public d b() throws RemoteException {
        return new d();
    }

    public void a() {
    }
}
