package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.PowerManager;
import android.provider.Settings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PreferenceStore;

/** The startup screen: start and stop monitoring, log off from the hub, a refused token. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void startStopAndLogOff() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        assertEquals(1, phone.server.reports(deviceId, "logon").size());

        View stop = monitoring.findViewById(R.id.btnTabStopMonitoring);
        // The stop button is pressed and held with no release, and one second later the app logs
        // off.
        phone.touch(stop, MotionEvent.ACTION_DOWN);
        phone.advance(java.time.Duration.ofSeconds(1));
        phone.await("the logoff", () -> !phone.server.reports(deviceId, "logoff").isEmpty());
        Phone.assertScreen(StartupActivity.class, phone.screen());

        startup.findViewById(R.id.btnStop).performClick();
        SettingActivity hub = phone.next(SettingActivity.class);
        hub.findViewById(R.id.btnLogOff).performClick();
        Phone.assertScreen(LaunchLonerActivity.class, phone.next(LaunchLonerActivity.class));
        // Logging off from the hub clears the device id and the access token.
        assertNull(phone.deviceId());
        assertNull(PreferenceStore.getString(phone.app, "access_token", null));
    }

    /** Bluetooth is off and an update is offered: the user cancels the update's dialog on top, then Bluetooth's below it. */
    @Test
    public void theBluetoothAndUpdateDialogsBothClose() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A version of 99 makes the server offer an update.
        phone.server.setAppVersion("android", "99");
        StartupActivity startup = phone.signIn();
        // The update offer arrives after the server's reply, so the test waits for it before
        // looking for the Bluetooth dialog.
        phone.await("the update offer", () -> phone.dialog() != null && title(phone.dialog()).equals(startup.getString(R.string.updateAvailable)));
        // The Bluetooth dialog sits underneath the update offer, so it is found among all shown
        // dialogs by its title.
        Dialog bluetooth = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && title(dialog).equals(startup.getString(R.string.bluetooth_alert_title)))
                .findFirst().orElseThrow();
        // This cancels the update offer on top first.
        phone.tapInDialog(R.id.custonDialogOptions);
        bluetooth.findViewById(R.id.custonDialogOptions).performClick();
        phone.idle();
        assertFalse(bluetooth.isShowing());
    }

    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.customDialogTitle);
        // An empty string for a dialog without a title view keeps the title filter from throwing.
        return title == null ? "" : title.getText().toString();
    }

    /** The system's battery-optimisation settings open while the app is not yet exempt from them, and not once it is. */
    @Test
    public void theBatterySettingsOpenOnlyWhileTheAppIsNotExempt() {
        phone.signIn();
        assertEquals(1, batterySettingsOpened());
        shadowOf(phone.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(phone.app.getPackageName(), true);
        // After the app becomes exempt, a fresh launch opens no battery settings, so the count
        // stays at 1.
        Phone.assertScreen(StartupActivity.class, phone.launch());
        assertEquals(1, batterySettingsOpened());
    }

    private long batterySettingsOpened() {
        return phone.started().stream()
                .filter(intent -> Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(intent.getAction())).count();
    }

    /** Another phone activated the same code: the server refuses this phone's token when monitoring starts. */
    @Test
    public void aRefusedTokenEndsOnTheFrontScreen() throws Exception {
        StartupActivity startup = phone.signIn();
        // The server now refuses this phone's token.
        phone.anotherPhoneActivatesTheCode();

        startup.findViewById(R.id.btnTabStartMonitoring).performClick();
        phone.await("the activation failure", () -> phone.dialog() != null);
        assertEquals(startup.getString(R.string.activation_failed),
                ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString());
        phone.tapInDialog(R.id.customDialogOk);
        Phone.assertScreen(LaunchLonerActivity.class, phone.next(LaunchLonerActivity.class));
        // The refusal also clears the device id.
        assertNull(phone.deviceId());
    }
}
