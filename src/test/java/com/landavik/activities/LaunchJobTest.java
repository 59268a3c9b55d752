package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.landavik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PreferenceStore;
import stubs.server.StandInServer;

/** A new user's first launch: splash, intro, front screen, sign-in with an activation code. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {
    private StandInServer server;
    private Application app;

    @Before
    public void pointTheAppAtTheStandInServer() throws Exception {
        server = StandInServer.start("123456");
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.putString2(app, "base_url", server.baseUrl());
        PreferenceStore.putString2(app, "checkin_service_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The splash screen and the requests run on their own threads: wait for the screen they start. */
    private static Intent nextStarted(Activity from) {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) sleep();
        }
        return next;
    }

    private static void sleep() {
        try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private EnterPinActivity signInScreen() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent front = nextStarted(splash);
        assertEquals(LaunchLonerActivity.class.getName(), front.getComponent().getClassName());

        Activity launch = Robolectric.buildActivity(LaunchLonerActivity.class, front).setup().get();
        Intent intro = nextStarted(launch);
        assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
        Activity introduction = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
        ViewPager2 pages = introduction.findViewById(R.id.applicationTutorialViewPagerId);
        assertEquals(4, pages.getAdapter().getItemCount());

        launch.findViewById(R.id.btn_login).performClick();
        Intent pin = nextStarted(launch);
        return Robolectric.buildActivity(EnterPinActivity.class, pin).setup().get();
    }

    private void signIn(EnterPinActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.edMobileId)).setText("+4712345678");
        ((EditText) screen.findViewById(R.id.edPassword)).setText(code);
        screen.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void anAcceptedCodeRegistersTheDeviceAndOpensTheStartupScreen() {
        EnterPinActivity screen = signInScreen();
        signIn(screen, "123456");
        Intent next = nextStarted(screen);
        assertNotNull(next);
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(StartupActivity.class, next).setup();
        String deviceId = PreferenceStore.getString2(app, "device_id", null);
        assertNotNull(deviceId);
        assertNotNull(PreferenceStore.getString2(app, "access_token", null));
        assertEquals("123456", server.reports(deviceId, "register").get(0).getAsJsonObject("body")
                .get("activation_code").getAsString());
    }

    @Test
    public void aRefusedCodeShowsTheActivationFailure() {
        EnterPinActivity screen = signInScreen();
        signIn(screen, "999999");
        TextView title = null;
        for (int i = 0; i < 200 && title == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) title = dialog.findViewById(R.id.customDialogTitle);
            if (title == null) sleep();
        }
        assertNotNull(title);
        assertEquals(app.getString(R.string.activation_failure), title.getText().toString());
        assertNull(PreferenceStore.getString2(app, "device_id", null));
    }
}
