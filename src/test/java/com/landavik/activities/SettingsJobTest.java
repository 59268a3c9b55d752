package com.landavik.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings hub's entries, and the check-in timer set from monitoring. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void eachHubEntryOpensItsScreen() {
        StartupActivity startup = phone.signIn();
        startup.findViewById(R.id.btnStop).performClick();
        SettingActivity hub = phone.next(SettingActivity.class);
        // A LinkedHashMap keeps the entries in click order, and each screen is closed back to the
        // hub before the next entry is tapped.
        Map<Integer, Class<? extends Activity>> entries = new LinkedHashMap<>();
        entries.put(R.id.btnAlertHistory, AlertHistoryActivity.class);
        entries.put(R.id.btnLanguage, ChangeLanguageActivity.class);
        entries.put(R.id.btnPrivacyPolicy, PrivacyPolicyActivity.class);
        entries.put(R.id.btnServer, ServerUrlListActivity.class);
        entries.put(R.id.btnPushNotification, ServerPushNotificationConfiguration.class);
        entries.forEach((button, screen) -> {
            hub.findViewById(button).performClick();
            Phone.assertScreen(screen, phone.next(screen));
            phone.screen().finish();
            phone.idle();
            Phone.assertScreen(SettingActivity.class, phone.screen());
        });
    }

    @Test
    public void theTimerSetFromMonitoringReachesTheServer() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        TextView timer = monitoring.findViewById(R.id.txtTimer);

        monitoring.findViewById(R.id.btnSetTimerButton).performClick();
        SetTimerActivity setTimer = phone.next(SetTimerActivity.class);
        ((NumberPicker) setTimer.findViewById(R.id.timerHourPicker)).setValue(0);
        ((NumberPicker) setTimer.findViewById(R.id.timerMinutePicker)).setValue(30);
        setTimer.findViewById(R.id.btnSaveTimer).performClick();
        // The server is checked only after saving has brought monitoring back.
        phone.await("monitoring again", () -> phone.screen() == monitoring);
        assertEquals(30, phone.server.configuration(deviceId).getAsJsonObject("fdu").get("manual_checkin_timeout").getAsInt());
        phone.await("the new timer", () -> timer.getText().toString().equals("00:30:00"));

        monitoring.findViewById(R.id.btnSetTimerButton).performClick();
        setTimer = phone.next(SetTimerActivity.class);
        ((NumberPicker) setTimer.findViewById(R.id.timerHourPicker)).setValue(2);
        ((Spinner) setTimer.findViewById(R.id.timerRepeatSpinner)).setSelection(4);
        // Idling lets the spinner's selection take effect before the date is set.
        phone.idle();
        ((DatePicker) setTimer.findViewById(R.id.specificDatePicker)).updateDate(2020, 0, 1);
        setTimer.findViewById(R.id.btnSaveTimer).performClick();
        assertEquals(setTimer.getString(R.string.specific_time_not_in_future),
                ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString());
        // The refused timer keeps the set-timer screen open.
        Phone.assertScreen(SetTimerActivity.class, phone.screen());
        // The server still holds the earlier 30.
        assertEquals(30, phone.server.configuration(deviceId).getAsJsonObject("fdu").get("manual_checkin_timeout").getAsInt());
    }
}
