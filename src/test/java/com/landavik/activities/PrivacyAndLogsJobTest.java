package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.alert.LogFacade;

/** The privacy policy page from the hub, and the app's log sent from a screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndLogsJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void thePrivacyPolicyLoadsItsPageAndOfflineShowsAConnectionError() {
        StartupActivity startup = phone.signIn();
        startup.findViewById(R.id.btnStop).performClick();
        SettingActivity hub = phone.next(SettingActivity.class);
        hub.findViewById(R.id.btnPrivacyPolicy).performClick();
        PrivacyPolicyActivity policy = phone.next(PrivacyPolicyActivity.class);
        assertEquals("https://portal.example/mobile-privacy",
                shadowOf((WebView) policy.findViewById(R.id.webViewPrivacyPolicy)).getLastLoadedUrl());
        // Closing the policy screen returns to the hub for the offline attempt.
        policy.finish();
        phone.idle();

        ConnectivityManager connectivity = phone.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network makes the policy screen show its connection error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        hub.findViewById(R.id.btnPrivacyPolicy).performClick();
        phone.next(PrivacyPolicyActivity.class);
        assertEquals(hub.getString(R.string.connection_error),
                ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString());
        phone.tapInDialog(R.id.customDialogOk);
        Phone.assertScreen(SettingActivity.class, phone.screen());
        // The original network is put back for whatever runs after this test.
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void aScreensEntryIsInTheLogThatIsOfferedForSending() throws Exception {
        StartupActivity startup = phone.signIn();
        // initLogging starts a chooser that offers the log file for sending.
        LogFacade.initLogging(startup);
        Intent chooser = phone.started().get(phone.started().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file travels in EXTRA_STREAM of the intent wrapped in the chooser.
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.landavik.file.provider", log.getAuthority());
        // The file is read from the lonerSendFile folder under the external files dir, by the
        // URI's last segment.
        String text = Files.readString(new File(phone.app.getExternalFilesDir(null), "lonerSendFile/" + log.getLastPathSegment()).toPath());
        assertTrue(text.contains("StartupActivity :: onCreate"));
        assertTrue(text.contains("Device id = " + phone.deviceId()));
    }
}
