// Stand-in for the Play Install Referrer library (InstallReferrerStateListener under its obfuscated
// name c): a(int) is onInstallReferrerSetupFinished, b_() onInstallReferrerServiceDisconnected.
package com.android.a.a;

public interface c {

    void a(int responseCode);

    void b_();
}
