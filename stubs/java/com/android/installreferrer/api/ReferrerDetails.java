// Stand-in for the Play Install Referrer library (com.android.installreferrer.api.ReferrerDetails).
package com.android.installreferrer.api;

public class ReferrerDetails {

    public String getInstallReferrer() {
        return "";
    }
}
