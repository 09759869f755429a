// Stand-in for Crashlytics Answers under its obfuscated name: a_2 is Answers, c() getInstance(),
// a(o) logSignUp(SignUpEvent).
package com.crashlytics.android.a;

import com.crashlytics.android.answers.Answers;

public final class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 c() {
        return instance;
    }

    public void a(o event) {
        Answers.getInstance().logSignUp(event);
    }
}
