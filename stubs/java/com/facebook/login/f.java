// Stand-in for the Facebook SDK: com.facebook.login.f is the obfuscated name of LoginManager
// (f.a() is getInstance(), b() logOut()).
package com.facebook.login;

public final class f extends LoginManager {

    private f() {
    }
}
