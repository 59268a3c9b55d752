package com.landavik.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.alert.BleConstants;
import app.prefs.PreferenceStore;
import stubs.device.StandInButton;

/** The Bluetooth buttons, played by the stand-in device: pairing a Duo, the Duo's alerts while monitoring, the V.ALRT button. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothButtonJobTest {
    /**
     * JUnit makes a new test class instance for each test method, so every test starts with its
     * own Phone.
     */
    @Rule
    public final Phone phone = new Phone();

    /**
     * Bluetooth off asks to turn it on and sends the user to the Bluetooth settings. With it on, a
     * scan lists both Duos and tapping one links only that one. Forgetting it clears the stored
     * name and address and drops the link.
     */
    @Test
    public void duoPairing() {
        StartupActivity startup = phone.signIn();
        // Bluetooth is off before the devices screen opens, so the screen raises its alert as soon
        // as it shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startup.findViewById(R.id.btnTabConnectDevice).performClick();
        DuoDevicesActivity devices = phone.next(DuoDevicesActivity.class);
        assertEquals(devices.getString(R.string.bluetooth_alert_message),
                ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString());
        phone.tapInDialog(R.id.customDialogOk);
        List<android.content.Intent> started = phone.started();
        // Only the most recent start is checked: the OK in the dialog must lead to the system
        // Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.get(started.size() - 1).getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        devices.findViewById(R.id.btnScanBLE).performClick();
        StandInButton first = StandInButton.duo("DUO1001", "C0:00:00:00:10:01");
        StandInButton second = StandInButton.duo("DUO1002", "C0:00:00:00:10:02");
        first.advertise();
        second.advertise();
        // Both Duos advertise before the looper runs, so one scan lists them both and the count is
        // 2.
        phone.idle();
        ListView list = devices.findViewById(R.id.availableDevicesListID);
        assertEquals(2, list.getCount());
        tap(list, first);
        // The address is stored after the connection completes, not at the tap, so it is awaited
        // rather than asserted.
        phone.await("the link", () -> first.address().equals(PreferenceStore.getString(phone.app, "defaultdeviceaddress", null)));
        assertEquals(first.name(), PreferenceStore.getString(phone.app, "defaultdevicename", null));
        assertTrue(first.connected());
        assertFalse(second.connected());
        first.battery(64);
        // The -1 default tells a missing value apart from a real reading of 0.
        phone.await("the battery level", () -> PreferenceStore.getInt(phone.app, "fduBatteryValue", -1) == 64);

        devices.findViewById(R.id.txtLastPairedDUO).performClick();
        ForgetBleDevice forget = phone.next(ForgetBleDevice.class);
        forget.findViewById(R.id.forgotBleLayout).performClick();
        phone.tapInDialog(R.id.forgetButton);
        Phone.assertScreen(DuoDevicesActivity.class, phone.screen());
        assertNull(PreferenceStore.getString(phone.app, "defaultdevicename", null));
        assertNull(PreferenceStore.getString(phone.app, "defaultdeviceaddress", null));
        // The disconnect may come after the stored name and address are cleared, so it is awaited.
        phone.await("the Duo let go", () -> !first.connected());
    }

    /**
     * The first tap comes while the Duo is out of range. Once it is back, a new scan and a second
     * tap on the same row must link it.
     */
    @Test
    public void aButtonSwitchedOnLinksWhenItsRowIsTappedAgainAfterANewScan() {
        phone.signIn().findViewById(R.id.btnTabConnectDevice).performClick();
        DuoDevicesActivity devices = phone.next(DuoDevicesActivity.class);
        StandInButton duo = StandInButton.duo("DUO1001", "C0:00:00:00:10:01");
        duo.advertise();
        duo.outOfRange();
        phone.idle();
        ListView list = devices.findViewById(R.id.availableDevicesListID);
        tap(list, duo);
        duo.backInRange();
        devices.findViewById(R.id.btnScanBLE).performClick();
        // Ten seconds let the new scan run before the row is tapped again.
        phone.advance(Duration.ofSeconds(10));
        tap(list, duo);
        phone.await("the link", duo::connected);
    }

    /** A linked button whose name reads neither DUO nor V.ALRT: Done asks to switch it off (the Duo's message) and closes. */
    @Test
    public void aButtonNamedOtherwiseIsLinkedAndDoneClosesTheScreen() {
        // The name reads neither DUO nor V.ALRT; link() answers the switch-off dialog that Done
        // raises.
        link(phone.signIn(), StandInButton.duo("PANIC1001", "C0:00:00:00:40:01"));
    }

    @Test
    public void duoAlerts() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        StandInButton duo = StandInButton.duo("DUO2001", "C0:00:00:00:20:01");
        link(startup, duo);
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        TextView details = monitoring.findViewById(R.id.txtTabDuoDetails);
        phone.await("the Duo's link", () -> details.getText().toString().equals(monitoring.getString(R.string.loner_device_is_connect)));

        duo.alarm(StandInButton.FALL);
        phone.next(PendingCountdownActivity.class).findViewById(R.id.btnCancel).performClick();
        // A cancelled countdown must leave nothing behind: even 31 s later no alert report reaches
        // the server.
        phone.advance(Duration.ofSeconds(31));
        Phone.assertScreen(MonitoringActivity.class, phone.screen());
        assertTrue(phone.server.reports(deviceId, "alert").isEmpty());

        duo.alarm(StandInButton.FALL);
        phone.next(PendingCountdownActivity.class);
        // The same 31 s without a cancel ends the countdown and sends exactly one fall alert.
        phone.advance(Duration.ofSeconds(31));
        AlertStateActivity alertState = phone.next(AlertStateActivity.class);
        phone.await("the fall alert", () -> alerts(deviceId, "fall_detected_alert") == 1);
        alertState.findViewById(R.id.btnAcknowledge).performClick();
        phone.idle();
        List<Integer> commands = duo.alarmCommands();
        // Acknowledging on the phone must leave ACKNOWLEDGE as the last alarm command the Duo
        // received.
        assertEquals(StandInButton.ACKNOWLEDGE, (int) commands.get(commands.size() - 1));
        // Each frame's checksum (low byte first, then b0 b3) is the sum of the bytes before it: the alarm
        // command's, and the status frame's, whose last four bytes and checksum go in a second write.
        List<byte[]> written = duo.written(StandInButton.UART_WRITE);
        for (int i = 0; i < written.size(); i++) {
            byte[] frame = written.get(i);
            if (frame.length == 9 && frame[2] == StandInButton.ALARM) {
                // A 9-byte alarm frame: bytes 0 to 4 are summed, and the sum sits at bytes 5 and
                // 6. For example, a sum of 0x0123 is stored as 23 01.
                assertEquals("the alarm command's checksum", sum(frame, 5), checksum(frame, 5));
            } else if (frame.length == 20 && frame[2] == 0x0f) {
                // The status frame's checksum is only in the write after it, so a 20-byte status
                // frame must never be the last write.
                byte[] rest = written.get(i + 1);
                assertEquals("the status frame's checksum", sum(frame, 20) + sum(rest, 4), checksum(rest, 4));
            }
        }

        duo.press();
        duo.press();
        phone.next(EmergencyAlertActivity.class);
        phone.await("the emergency alert", () -> alerts(deviceId, "emergency_alert") > 0);
        phone.advance(Duration.ofSeconds(1));
        // A second after the double press there is still just one emergency alert, and the earlier
        // fall alert is still the only one.
        assertEquals(1, alerts(deviceId, "emergency_alert"));
        assertEquals(1, alerts(deviceId, "fall_detected_alert"));
    }

    /**
     * The V.ALRT button is set up with its pairing key. Find writes one high alert level and opens
     * the find dialog, which a press on the button closes. Three later presses raise one silent
     * alert.
     */
    @Test
    public void vAlrtButton() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        StandInButton button = StandInButton.vAlrt("V.ALRT3001", "C0:00:00:00:30:01", BleConstants.PAIRING_KEY_B);
        link(startup, button);
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        TextView details = monitoring.findViewById(R.id.txtTabDuoDetails);
        phone.await("the button's setup", () -> details.getText().toString().equals(monitoring.getString(R.string.vbttn_device_is_connect)));
        assertTrue(button.paired());

        monitoring.findViewById(R.id.tabBtnBluetooth).performClick();
        // The count is taken just before Find, so only the write that Find causes is compared and
        // the writes made during setup don't matter.
        int alertLevels = button.written(StandInButton.ALERT_LEVEL).size();
        monitoring.findViewById(R.id.btnTabConnectDevice).performClick();
        assertEquals(monitoring.getString(R.string.find_sos_subject),
                ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString());
        assertEquals(alertLevels + 1, button.written(StandInButton.ALERT_LEVEL).size());
        assertArrayEquals(BleConstants.ALERT_LEVEL_HIGH, button.lastWritten(StandInButton.ALERT_LEVEL));
        button.press();
        phone.await("the button found", () -> phone.dialog() == null);

        // Three seconds keep the press that answered the find dialog apart from the three presses
        // that follow.
        phone.advance(Duration.ofSeconds(3));
        for (int press = 0; press < 3; press++) {
            button.press();
            // Each press is handled before the next one. The quick-press test below sends two
            // presses with no idle between them.
            phone.idle();
        }
        phone.next(SilentAlertActivity.class);
        phone.await("the silent alert", () -> alerts(deviceId, "silent_alert") == 1);
    }

    /** A V.ALRT button without the Battery service is set up all the same; its first presses may come quicker than the phone handles them. */
    @Test
    public void vAlrtWithoutBatteryServiceQuickPresses() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        StandInButton button = StandInButton.vAlrt("V.ALRT3002", "C0:00:00:00:30:02", BleConstants.PAIRING_KEY_B)
                .withoutBatteryService();
        link(startup, button);
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        TextView details = monitoring.findViewById(R.id.txtTabDuoDetails);
        phone.await("the button's setup", () -> details.getText().toString().equals(monitoring.getString(R.string.vbttn_device_is_connect)));

        button.press();
        // Two presses arrive before the looper runs, then a third. Exactly one silent alert must
        // still result.
        button.press();
        phone.idle();
        button.press();
        phone.next(SilentAlertActivity.class);
        phone.await("the silent alert", () -> alerts(deviceId, "silent_alert") == 1);
    }

    /** Links the button from the startup screen's device entry, as a new user does, and goes back to the startup screen. */
    private void link(StartupActivity startup, StandInButton button) {
        startup.findViewById(R.id.btnTabConnectDevice).performClick();
        DuoDevicesActivity devices = phone.next(DuoDevicesActivity.class);
        button.advertise();
        phone.idle();
        tap(devices.findViewById(R.id.availableDevicesListID), button);
        // The name lands in the preferences only once the link completes, so the tap alone proves
        // nothing.
        phone.await("the link", () -> button.name().equals(PreferenceStore.getString(phone.app, "defaultdevicename", null)));
        devices.findViewById(R.id.btnDone).performClick();
        // A linked Duo is to be switched off before the screen closes.
        if (phone.dialog() != null) phone.tapInDialog(R.id.customDialogOk);
        // Every caller then goes on from the startup screen, for example to start monitoring.
        Phone.assertScreen(StartupActivity.class, phone.screen());
    }

    /**
     * Rows are matched by address, so the order of scan results doesn't matter. getChildAt(i) is
     * row i only while the list shows from its top. Throws when the button isn't listed.
     */
    private void tap(ListView list, StandInButton button) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((DuoDevicesActivity.DeviceItem) list.getItemAtPosition(i)).getAddress().equals(button.address())) {
                list.performItemClick(list.getChildAt(i), i, i);
                phone.idle();
                return;
            }
        }
        throw new AssertionError(button.name() + " is not listed");
    }

    private static int sum(byte[] bytes, int count) {
        int sum = 0;
        // The & 0xff reads bytes as unsigned, so 0xff adds 255, not -1.
        for (int i = 0; i < count; i++) sum += bytes[i] & 0xff;
        return sum;
    }

    private static int checksum(byte[] frame, int at) {
        // Little-endian: the bytes 34 12 give 0x1234. The << binds tighter than |, so no
        // parentheses are needed.
        return (frame[at] & 0xff) | (frame[at + 1] & 0xff) << 8;
    }

    /**
     * Counts the device's alert reports whose body type equals the given type.
     */
    private int alerts(String deviceId, String type) {
        return (int) phone.server.reports(deviceId, "alert").stream()
                .filter(report -> type.equals(report.getAsJsonObject("body").get("type").getAsString())).count();
    }
}
