// Stand-in for Crashlytics Answers under its obfuscated name: o is SignUpEvent, a(String)
// putMethod, a(boolean) putSuccess.
package com.crashlytics.android.a;

import com.crashlytics.android.answers.SignUpEvent;

public class o extends SignUpEvent {

    public o a(String method) {
        putMethod(method);
        return this;
    }

    public o a(boolean success) {
        putSuccess(success);
        return this;
    }
}
