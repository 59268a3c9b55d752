// Stand-in for Firebase Analytics (Google's servers can't be reached here): each event is kept as a
// line, name and parameters as JSON, in firebase_analytics_events.txt in the app's files dir.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class FirebaseAnalytics {

    private final File events;

    private FirebaseAnalytics(Context context) {
        events = new File(context.getApplicationContext().getFilesDir(), "firebase_analytics_events.txt");
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void logEvent(String name, Bundle params) {
        JSONObject json = new JSONObject();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(params.get(key)));
                } catch (Exception ignored) {
                }
            }
        }
        synchronized (FirebaseAnalytics.class) {
            // Appends on the caller's thread, where the real library queues and uploads.
            try (FileWriter out = new FileWriter(events, true)) {
                out.write(name + "\t" + json + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
