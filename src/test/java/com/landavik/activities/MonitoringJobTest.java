package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;
import com.landavik.utils.ForegroundService;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Monitoring: the countdown and check-in, a check-in with a note, a missed check-in, the foreground service and a call. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringJobTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * These are set by startMonitoring(), which each test calls first.
     */
    private String deviceId;
    private MonitoringActivity monitoring;
    private TextView timer;

    /** Signs in and starts monitoring from the startup screen; the countdown shows the server's hour. */
    private void startMonitoring() {
        StartupActivity startup = phone.signIn();
        deviceId = phone.deviceId();
        monitoring = phone.startMonitoring(startup);
        timer = monitoring.findViewById(R.id.txtTimer);
    }

    @Test
    public void checkInRestartsTheCountdown() {
        startMonitoring();
        phone.advance(Duration.ofSeconds(10));
        // The countdown starts at one hour, so 10 s in it reads 00:59:50.
        assertEquals("00:59:50", timer.getText().toString());

        for (int checkIns = 1; checkIns <= 2; checkIns++) {
            checkIn("");
            assertEquals("01:00:00", timer.getText().toString());
            // The lambda needs an effectively final copy of the loop counter.
            int count = checkIns;
            // Each plain check-in sends the message "Check-in" and one alarm_acknowledged
            // notification, so after n check-ins there are n of each.
            phone.await("check-in " + count + " on the server", () -> messages().equals(Collections.nCopies(count, "Check-in"))
                    && notifications("alarm_acknowledged") == count);
            phone.advance(Duration.ofSeconds(10));
            assertEquals("00:59:50", timer.getText().toString());
        }
    }

    @Test
    public void aCheckInNoteReachesTheServer() {
        startMonitoring();
        phone.advance(Duration.ofSeconds(10));
        monitoring.findViewById(R.id.btnCheckinWithNotes).performClick();
        CheckinActivity checkin = phone.next(CheckinActivity.class);
        ((EditText) checkin.findViewById(R.id.customTextEdt)).setText("On the roof");
        // Cancelling sends nothing and leaves the countdown running.
        checkin.findViewById(R.id.btnCancelCheckin).performClick();
        phone.idle();
        Phone.assertScreen(MonitoringActivity.class, phone.screen());
        assertEquals("00:59:50", timer.getText().toString());
        assertEquals(List.of(), messages());

        checkIn("On the roof");
        assertEquals(List.of("On the roof"), messages());
        assertEquals("01:00:00", timer.getText().toString());
        // The note is 88 characters. The server gets only the first 80: the 79 A's and the B.
        String longNote = "A".repeat(79) + "BCDEFGHIJ";
        checkIn(longNote);
        assertEquals(List.of("On the roof", longNote.substring(0, 80)), messages());
        // A check-in with a note sends no alarm_acknowledged notification.
        assertEquals(0, notifications("alarm_acknowledged"));
        // A note of only spaces counts as a plain check-in.
        checkIn("   ");
        phone.await("the plain check-in", () -> messages().equals(List.of("On the roof", longNote.substring(0, 80), "Check-in"))
                && notifications("alarm_acknowledged") == 1);
    }

    @Test
    public void aMissedCheckInRaisesTheAlertUntilAcknowledged() {
        startMonitoring();
        // An hour and 5 s ends the countdown and shows the check-in prompt.
        phone.advance(Duration.ofHours(1).plusSeconds(5));
        Dialog prompt = phone.dialog();
        assertEquals(monitoring.getString(R.string.checkin_required_title),
                ((TextView) prompt.findViewById(R.id.customDialogTitle)).getText().toString());
        phone.await("the pending check-in", () -> notifications("manual_check_in_pending") == 1);

        // Another 60 s without an answer starts the missed check-in alert.
        phone.advance(Duration.ofSeconds(60));
        assertTrue(missedCheckinStarted());
        MissedCheckinActivity missed = phone.next(MissedCheckinActivity.class);
        phone.await("the missed check-in alert", () -> alerts().equals(List.of("missed_check_in")));
        missed.findViewById(R.id.btnAcknowledge).performClick();
        AlertCheckinActivity alertCheckin = phone.next(AlertCheckinActivity.class);
        phone.await("the acknowledgement", () -> notifications("alert_acknowledged") == 1);
        alertCheckin.findViewById(R.id.btnSendCheckin).performClick();
        phone.await("the timer restarted", () -> phone.screen() == monitoring && timer.getText().toString().equals("01:00:00"));

        // This time the prompt is answered, so 90 s later no missed check-in has started. The
        // timer reads 01:00:00 minus 90 s, which is 00:58:30.
        phone.advance(Duration.ofHours(1).plusSeconds(5));
        phone.tapInDialog(R.id.customDialogOk);
        phone.await("the timer restarted", () -> timer.getText().toString().equals("01:00:00"));
        phone.advance(Duration.ofSeconds(90));
        assertFalse(missedCheckinStarted());
        assertEquals(List.of("missed_check_in"), alerts());
        assertEquals("00:58:30", timer.getText().toString());
    }

    @Test
    public void monitoringRunsInTheForegroundAndACallHoldsTheAlertBack() {
        startMonitoring();
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        phone.advance(Duration.ofSeconds(1));
        // Started services only run when asked to, so the notification exists only after this
        // call.
        phone.runStartedServices(ForegroundService.class);
        Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(monitoring.getString(R.string.foreground_service_started),
                ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Stop monitoring reacts to a touch-down, not a click.
        phone.touch(monitoring.findViewById(R.id.btnTabStopMonitoring), MotionEvent.ACTION_DOWN);
        phone.advance(Duration.ofSeconds(1));
        phone.await("the logoff", () -> !phone.server.reports(deviceId, "logoff").isEmpty());
        StartupActivity startup = phone.screen();
        phone.runStartedServices(ForegroundService.class);
        assertEquals(List.of(), shadowOf(notifications).getAllNotifications());

        startup.findViewById(R.id.btnTabStartMonitoring).performClick();
        monitoring = phone.next(MonitoringActivity.class);
        TelephonyManager telephony = phone.app.getSystemService(TelephonyManager.class);
        // During a call, the prompt's pending notification is still sent once, but the missed
        // check-in waits until the call ends.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.advance(Duration.ofHours(1).plusMinutes(2));
        assertFalse(missedCheckinStarted());
        assertEquals(1, notifications("manual_check_in_pending"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.advance(Duration.ofSeconds(60));
        assertTrue(missedCheckinStarted());
        phone.await("the missed check-in alert", () -> alerts().equals(List.of("missed_check_in")));
    }

    /** Taps Check in, types the note and sends it; monitoring shows again. */
    private void checkIn(String note) {
        monitoring.findViewById(R.id.btnCheckinWithNotes).performClick();
        CheckinActivity checkin = phone.next(CheckinActivity.class);
        ((EditText) checkin.findViewById(R.id.customTextEdt)).setText(note);
        checkin.findViewById(R.id.btnSendCheckin).performClick();
        phone.await("monitoring again", () -> phone.screen() == monitoring);
    }

    private boolean missedCheckinStarted() {
        // Intents without a component are skipped, so a chooser or action-only intent never
        // matches.
        return phone.started().stream().anyMatch(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MissedCheckinActivity.class.getName()));
    }

    private List<String> messages() {
        return phone.server.reports(deviceId, "message").stream()
                .map(report -> report.getAsJsonObject("body").get("message").getAsString()).toList();
    }

    private List<String> alerts() {
        return phone.server.reports(deviceId, "alert").stream()
                .map(report -> report.getAsJsonObject("body").get("type").getAsString()).toList();
    }

    private long notifications(String type) {
        return phone.server.reports(deviceId, "notification").stream()
                .filter(report -> report.getAsJsonObject("body").get("type").getAsString().equals(type)).count();
    }
}
