// Stand-in for Firebase Instance ID (Google's servers): the token is made once per install and kept
// under "token" in the app's "firebase_instance_id" preferences. FirebaseMessaging hands out the same one.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        synchronized (this) {
            String token = prefs.getString("token", null);
            if (token == null) {
                // A random UUID, not a token that Firebase servers issued.
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            final String kept = token;
            return Tasks.forResult(() -> kept);
        }
    }
}
