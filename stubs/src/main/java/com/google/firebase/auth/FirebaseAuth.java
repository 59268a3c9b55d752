// Stand-in for Firebase Authentication (Google's servers; not served by the registry): the session is
// what the app's "firebase_auth" preferences hold, and signOut drops it.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;

public final class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signOut() {
        ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
