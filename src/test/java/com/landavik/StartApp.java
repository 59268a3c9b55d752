package com.landavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.landavik.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PreferenceStore;
import stubs.server.StandInServer;

/**
 * Starts the app as Android does (LonerApplication, then the launcher SplashScreen) under Robolectric,
 * pointed at the stand-in server, and prints the screen the splash hands on to (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The server takes "123456" as its activation code; the code is printed so it can be typed
     * into the app by hand.
     */
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start("123456");
        System.out.println("Stand-in server at " + server.baseUrl() + ", activation code 123456");
        // Both URLs are stored before the splash is built, so the app's first requests already go
        // to this server rather than to the address it has by default.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "base_url", server.baseUrl());
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "checkin_service_url", server.baseUrl());
        Activity splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = null;
        // There is no time limit: if the splash never starts a screen, this loop and the test run
        // forever.
        while (next == null) { // the splash screen waits three seconds on its own thread
            Thread.sleep(100);
            // Idling the main looper runs what the splash's thread posted to it; without this the
            // next activity is never started.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The next screen is built with the splash's own intent, so it sees the same extras;
        // asSubclass throws if the named class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden group is skipped with all its children, so text inside a GONE layout is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  button: " : "  text: ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
