package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;
import com.landavik.utils.AlertConstants;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PreferenceStore;
import stubs.server.StandInServer;

/** The server list and the server URL edit screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerUrlJobTest {
    @Rule
    public final Phone phone = new Phone();

    private ServerUrlListActivity serverList(SettingActivity hub) {
        hub.findViewById(R.id.btnServer).performClick();
        ServerUrlListActivity list = phone.next(ServerUrlListActivity.class);
        // Without populating the list, getChildAt has no row views to return.
        shadowOf((ListView) list.findViewById(R.id.server_url_list)).populateItems();
        return list;
    }

    private String dialogText() {
        return ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString();
    }

    @Test
    public void aServerPickedBeforeSignInIsSaved() {
        LaunchLonerActivity front = (LaunchLonerActivity) phone.launch();
        phone.next(IntroductionActivity.class).findViewById(R.id.tutorialCloseBtnId).performClick();
        front.findViewById(R.id.btn_login).performClick();
        // Before sign-in, the settings hub is reached from the PIN screen.
        phone.next(EnterPinActivity.class).findViewById(R.id.btnSetting).performClick();
        ServerUrlListActivity list = serverList(phone.next(SettingActivity.class));
        ((ListView) list.findViewById(R.id.server_url_list)).getChildAt(1).performClick();
        list.findViewById(R.id.btnSave).performClick();
        assertEquals(list.getString(R.string.domain_changed_successfully), dialogText());
        phone.tapInDialog(R.id.customDialogOk);
        // Row 1 was picked, so its URL is the one saved.
        assertEquals(list.urlValues[1], PreferenceStore.getString(phone.app, "server_url", null));
    }

    @Test
    public void aFailedChangeGoesBackToTheServerUsedBefore() {
        StartupActivity startup = phone.signIn();
        startup.findViewById(R.id.btnStop).performClick();
        ServerUrlListActivity list = serverList(phone.next(SettingActivity.class));
        ((ListView) list.findViewById(R.id.server_url_list)).getChildAt(2).performClick();
        ConnectivityManager connectivity = phone.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the save fails with the network-lost dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.findViewById(R.id.btnSave).performClick();
        assertEquals(list.getString(R.string.network_lost_error_dialog), dialogText());
        phone.tapInDialog(R.id.customDialogOk);
        // The network is restored so that the later start of monitoring reaches a server.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        list.finish();
        phone.idle();
        phone.<SettingActivity>screen().finish();
        phone.idle();
        startup.findViewById(R.id.btnTabStartMonitoring).performClick();
        phone.next(MonitoringActivity.class);
        // The logon reaching phone.server shows the app went back to the earlier server and not
        // the one picked in row 2.
        assertEquals(1, phone.server.reports(phone.deviceId(), "logon").size());
    }

    @Test
    public void backAfterTurningThePhoneStillGoesBackToTheServerUsedBefore() {
        phone.signIn().findViewById(R.id.btnStop).performClick();
        ServerUrlListActivity list = serverList(phone.next(SettingActivity.class));
        ((ListView) list.findViewById(R.id.server_url_list)).getChildAt(1).performClick();
        // The phone turns after a server is picked, and back is pressed on the recreated screen.
        phone.rotate();
        phone.screen().findViewById(R.id.btnStop).performClick();
        phone.tapInDialog(R.id.customDialogOk);
        // Backing out with OK leaves the base URL unchanged.
        assertEquals(phone.server.baseUrl(), AlertConstants.getBaseUrl(phone.app));
    }

    @Test
    public void holdingTheLogoOpensTheUrlEditorAndSignInGoesToTheNewServer() throws Exception {
        // A second server is started, and it is stopped in finally even if an assertion fails.
        StandInServer other = StandInServer.start(Phone.ACTIVATION_CODE);
        try {
            LaunchLonerActivity front = (LaunchLonerActivity) phone.launch();
            phone.next(IntroductionActivity.class).findViewById(R.id.tutorialCloseBtnId).performClick();
            phone.touch(front.findViewById(R.id.loner_logo), MotionEvent.ACTION_DOWN);
            // The logo is pressed with no release, and seven seconds later the editor opens.
            phone.advance(Duration.ofSeconds(7));
            ServeUrlUpdateActivity editor = phone.next(ServeUrlUpdateActivity.class);
            EditText url = editor.findViewById(R.id.serverUrlEdt);
            // A single space counts as an empty URL.
            url.setText(" ");
            editor.findViewById(R.id.updateBtn).performClick();
            assertEquals(editor.getString(R.string.msg_when_URL_Empty), ShadowToast.getTextOfLatestToast());
            url.setText(other.baseUrl());
            editor.findViewById(R.id.updateBtn).performClick();
            phone.tapInDialog(R.id.customDialogOk);
            // This editor saves under "base_url", not the "server_url" key used by the server
            // list.
            assertEquals(other.baseUrl(), PreferenceStore.getString(phone.app, "base_url", null));

            Phone.assertScreen(LaunchLonerActivity.class, phone.screen());
            front.findViewById(R.id.btn_login).performClick();
            phone.enterCode(phone.next(EnterPinActivity.class), Phone.ACTIVATION_CODE);
            phone.next(StartupActivity.class);
            assertEquals(1, other.reports(phone.deviceId(), "register").size());
            // Registration reached only the new server.
            assertEquals(0, phone.server.reports(phone.deviceId(), "register").size());
        } finally {
            other.stop();
        }
    }
}
