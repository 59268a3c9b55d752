package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.alert.AndroidUtility;

/** The hub's Alert history: what the app sent to the Connect server, newest first, a refused request as failed. */
@RunWith(RobolectricTestRunner.class)
public class AlertHistoryJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void theHistoryListsTheCheckInsAndTheAlertNewestFirst() throws Exception {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);

        // Taken before the first check-in, this opens the time window that both check-in rows must
        // fall in.
        Instant checkingIn = Instant.now();
        for (String note : new String[] {"Ladder", "Roof"}) {
            monitoring.findViewById(R.id.btnCheckinWithNotes).performClick();
            CheckinActivity checkin = phone.next(CheckinActivity.class);
            ((EditText) checkin.findViewById(R.id.customTextEdt)).setText(note);
            checkin.findViewById(R.id.btnSendCheckin).performClick();
            phone.await("monitoring again", () -> phone.screen() == monitoring);
        }
        Instant checkedIn = Instant.now();
        View slider = monitoring.findViewById(R.id.seekEmergency);
        long now = SystemClock.uptimeMillis();
        // Down at the left edge, a move to the full width, then up there: a complete drag of the
        // emergency slider.
        int[][] slide = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, slider.getWidth()}, {MotionEvent.ACTION_UP, slider.getWidth()}};
        for (int[] step : slide) {
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], slider.getHeight() / 2f, 0));
        }
        // The potential emergency is reported before the alert itself, so "raised" ends its window
        // and opens the alert's.
        phone.await("the potential emergency", () -> !phone.server.reports(deviceId, "notification").isEmpty());
        Instant raised = Instant.now();
        // Another phone activates the same code, so the server refuses this phone's token for the alert itself.
        phone.anotherPhoneActivatesTheCode();
        phone.next(EmergencyCountdownActivity.class);
        phone.await("the activation failure", () -> phone.dialog() != null);
        Instant refused = Instant.now();
        // The refused request never reaches the server, yet it must still appear in the history,
        // in red.
        assertTrue(phone.server.reports(deviceId, "alert").isEmpty());

        // Dismissing the failure leaves the app signed out, so the code is entered again before
        // the history can be opened.
        phone.tapInDialog(R.id.customDialogOk);
        phone.next(LaunchLonerActivity.class).findViewById(R.id.btn_login).performClick();
        phone.enterCode(phone.next(EnterPinActivity.class), Phone.ACTIVATION_CODE);
        phone.next(StartupActivity.class).findViewById(R.id.btnStop).performClick();
        phone.next(SettingActivity.class).findViewById(R.id.btnAlertHistory).performClick();
        AlertHistoryActivity history = phone.next(AlertHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        phone.await("the history", () -> list.getChildCount() > 0);

        // Each row as the user scrolls to it: the check-ins and the alert, and a request the history has no name for.
        List<Row> rows = new ArrayList<>();
        // A ListView only has child views for the rows on screen, so each position is scrolled to
        // and laid out before its child is read.
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            phone.idle();
            // The child index is relative to the first visible row: at position 7 with row 5 at
            // the top, the child is 2.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            TextView label = row.findViewById(R.id.txtAlert);
            // The date and time texts, joined with "T", must parse as an ISO local date-time such
            // as "yyyy-MM-ddTHH:mm:ss", read in the phone's zone.
            rows.add(new Row(label.getText().toString(), label.getCurrentTextColor(), LocalDateTime.parse(
                    ((TextView) row.findViewById(R.id.txtDate)).getText() + "T" + ((TextView) row.findViewById(R.id.txtTime)).getText())
                    .atZone(ZoneId.systemDefault()).toInstant()));
        }
        // A request the history cannot name is shown with the not_specified label, and at least
        // one such row is expected.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.label().equals(history.getString(R.string.not_specified))));
        List<String> named = List.of(history.getString(R.string.message), history.getString(R.string.potential_emergency),
                history.getString(R.string.emergency_alert_his));
        // The filter keeps the list's order, so the indices below check that the newest entry
        // comes first.
        List<Row> shown = rows.stream().filter(row -> named.contains(row.label())).toList();
        int sent = Color.parseColor("#00CC00");
        // Four named rows: two check-in messages, the potential emergency and the refused
        // emergency alert.
        assertEquals(rows.toString(), 4, shown.size());
        shown.get(0).assertIs(named.get(2), Color.RED, raised, refused);
        shown.get(1).assertIs(named.get(1), sent, checkedIn, raised);
        // The two check-ins share one window, so their order relative to each other is not
        // checked.
        shown.get(2).assertIs(named.get(0), sent, checkingIn, checkedIn);
        shown.get(3).assertIs(named.get(0), sent, checkingIn, checkedIn);
    }

    /** The history shows the last seven days: an older record is left out; a time kept with a dotted "p.m." shows. */
    @Test
    public void recordsOlderThanAWeekAreLeftOut() throws Exception {
        // UTC, because the records below are written with UTC dates and compared as dates.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Eight days ago is outside the seven-day window and two days ago is inside it.
        for (int daysAgo : new int[] {8, 2}) {
            AndroidUtility.logAlertOperation(2, true, now.minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), null);
        }
        // MODE_APPEND keeps what is already in the file and adds a record whose time uses a dotted
        // "p.m.".
        try (OutputStream file = phone.app.openFileOutput("loner_alert.txt", Context.MODE_APPEND)) {
            file.write(("{\"operation\":\"message\",\"date\":\"" + now.minusDays(1).toLocalDate()
                    + " 10:05:00 p.m.\",\"isSuccess\":true}").getBytes(StandardCharsets.UTF_8));
        }
        phone.signIn().findViewById(R.id.btnStop).performClick();
        phone.next(SettingActivity.class).findViewById(R.id.btnAlertHistory).performClick();
        ListView list = phone.<AlertHistoryActivity>next(AlertHistoryActivity.class).findViewById(android.R.id.list);
        phone.await("the history", () -> list.getChildCount() > 0);
        List<String> dates = new ArrayList<>();
        List<String> times = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            phone.idle();
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            dates.add(((TextView) row.findViewById(R.id.txtDate)).getText().toString());
            times.add(((TextView) row.findViewById(R.id.txtTime)).getText().toString());
        }
        assertTrue(dates.toString(), dates.contains(now.minusDays(2).toLocalDate().toString()));
        assertFalse(dates.toString(), dates.contains(now.minusDays(8).toLocalDate().toString()));
        // The dotted "10:05:00 p.m." must show on a 24-hour clock as 22:05:00.
        assertTrue(times.toString(), times.contains("22:05:00"));
    }

    /** A row as it shows: its label, the label's colour and its date and time (the phone's local time). */
    private record Row(String label, int colour, Instant time) {
        void assertIs(String expectedLabel, int expectedColour, Instant from, Instant to) {
            assertEquals(expectedLabel, label);
            assertEquals(label, expectedColour, colour);
            // The shown time has whole seconds only, so "from" is cut to seconds: a start at
            // 10:05:00.700 and a row at 10:05:00 still pass.
            assertFalse(label + " at " + time, time.isBefore(from.truncatedTo(ChronoUnit.SECONDS)) || time.isAfter(to));
        }
    }
}
