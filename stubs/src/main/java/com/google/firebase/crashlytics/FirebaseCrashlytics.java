// Stand-in for Firebase Crashlytics (Google's servers): the user id is kept under "user_id" in the
// app's "firebase_crashlytics" preferences.
package com.google.firebase.crashlytics;

import android.app.ActivityThread;
import android.content.Context;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        ActivityThread.currentApplication().getSharedPreferences("firebase_crashlytics", Context.MODE_PRIVATE)
                .edit().putString("user_id", identifier).apply();
    }
}
