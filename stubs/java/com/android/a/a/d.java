// Stand-in for the Play Install Referrer library (ReferrerDetails under its obfuscated name d):
// a() is getInstallReferrer().
package com.android.a.a;

public class d {

    public String a() {
        return "";
    }
}
