// Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers): logs the event.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", "sign up " + event);
    }
}
