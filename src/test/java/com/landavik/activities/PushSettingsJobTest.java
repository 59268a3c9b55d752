package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.landavik.Phone;
import com.landavik.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.prefs.PreferenceStore;

/** Push settings from the hub, and the daily reminders behind their Reminders row. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsJobTest {
    /**
     * Day rows on the reminder screen are matched by position in this list, so Tuesday is row 1
     * and Sunday is row 6.
     */
    private static final List<String> WEEK = List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void tenMinutesWithRemindersOnAreKept() {
        SettingActivity hub = hub();
        ServerPushNotificationConfiguration push = pushSettings(hub);
        ((EditText) push.findViewById(R.id.pushnotifcationTimeEdText)).setText("1");
        push.findViewById(R.id.btnSave).performClick();
        assertEquals(push.getString(R.string.push_notification_value_invalid), dialogText());
        phone.tapInDialog(R.id.customDialogOk);

        ((EditText) push.findViewById(R.id.pushnotifcationTimeEdText)).setText("10");
        // The Reminders switch is turned on before saving, so reopening the screen checks the
        // value and the switch together.
        push.findViewById(R.id.timerPushNotificationToggle).performClick();
        push.findViewById(R.id.btnSave).performClick();
        // Save returns to the hub only after the server replies, so the test waits for it rather
        // than asserting at once.
        phone.await("the hub again", () -> phone.screen() == hub);

        ServerPushNotificationConfiguration again = pushSettings(hub);
        // The switch takes its state from the server's reply when the screen reopens, so the test
        // waits for it.
        phone.await("the reminders' state", () -> ((Switch) again.findViewById(R.id.timerPushNotificationToggle)).isChecked());
        assertEquals("10", ((EditText) again.findViewById(R.id.pushnotifcationTimeEdText)).getText().toString());
    }

    /** The check-in service's token has expired: the app gets a new one and adds the reminder with it. */
    @Test
    public void anExpiredTokenIsRenewedForTheReminder() {
        ServerPushNotificationConfiguration push = pushSettings(hub());
        push.findViewById(R.id.timerPushNotificationToggle).performClick();
        push.findViewById(R.id.notification_event_layout).performClick();
        ReminderListActivity list = phone.next(ReminderListActivity.class);
        awaitReply();
        // The token is replaced only after the list has loaded, so the add request is the first
        // request to use the expired token.
        PreferenceStore.putString(phone.app, "auth_token", "expired");
        addReminder(list, 8, 30, "Call the office", "Monday");
        // One stored reminder shows that the add went through after the token was renewed.
        assertEquals(1, phone.server.reminders(phone.deviceId()).size());
    }

    @Test
    public void pushSavedOffOpensOffWithoutAskingAgain() {
        SettingActivity hub = hub();
        ServerPushNotificationConfiguration push = pushSettings(hub);
        push.findViewById(R.id.togglepushnotifcation).performClick();
        // Turning push off asks for confirmation, and OK accepts it.
        phone.tapInDialog(R.id.customDialogOk);
        push.findViewById(R.id.btnSave).performClick();
        phone.await("the hub again", () -> phone.screen() == hub);

        ServerPushNotificationConfiguration again = pushSettings(hub);
        // Reopening with push already saved as off shows no dialog at all.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(((Switch) again.findViewById(R.id.togglepushnotifcation)).isChecked());
    }

    @Test
    public void aSaveTheServerMissesLeavesTheRemindersSwitchAsItWas() {
        ServerPushNotificationConfiguration push = pushSettings(hub());
        // With the server stopped, the save request fails.
        phone.server.stop();
        push.findViewById(R.id.btnSave).performClick();
        awaitReply();
        // The switch stays off, as it was before the failed save.
        assertFalse(((Switch) push.findViewById(R.id.timerPushNotificationToggle)).isChecked());
    }

    @Test
    public void remindersAddedEditedSwitchedOffDeletedAndLeftOffline() {
        ServerPushNotificationConfiguration push = pushSettings(hub());
        String deviceId = phone.deviceId();
        push.findViewById(R.id.timerPushNotificationToggle).performClick();
        push.findViewById(R.id.notification_event_layout).performClick();
        ReminderListActivity list = phone.next(ReminderListActivity.class);
        awaitReply();
        addReminder(list, 8, 30, "Call the office", "Monday");
        addReminder(list, 17, 0, "Lock up", "Friday");
        assertEquals(2, phone.server.reminders(deviceId).size());
        // 08:30 on Friday clashes with neither 08:30 Monday nor 17:00 Friday, so it is added.
        addReminder(list, 8, 30, "Check the van", "Friday");
        assertEquals(3, phone.server.reminders(deviceId).size());
        // Friday at 17:00 is already taken, so the whole reminder is refused and Thursday is not
        // added either.
        addReminder(list, 17, 0, "Lock up again", "Thursday", "Friday");
        assertEquals("Found duplicate reminder with same time and day", dialogText());
        phone.tapInDialog(R.id.customDialogOk);
        assertEquals(3, phone.server.reminders(deviceId).size());

        RecyclerView rows = list.findViewById(R.id.notification_event_list);
        row(rows, 0).performClick();
        // The edit screen opens with its time picker already showing, and accepting it unchanged
        // keeps 08:30.
        SetReminderActivity edit = phone.next(SetReminderActivity.class);
        ((TimePickerDialog) phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) edit.findViewById(R.id.editEventNote)).setText("Call the site office");
        edit.findViewById(R.id.saveButton).performClick();
        awaitReply();
        assertEquals("Call the site office", ((TextView) row(rows, 0).findViewById(R.id.reminderMessage)).getText().toString());
        // The second row's daily switch turns off, so its stored is_remainder_on is false.
        row(rows, 1).findViewById(R.id.reminderDailySwitch).performClick();
        awaitReply();
        // Deleting the third row, "Check the van", leaves two stored reminders.
        row(rows, 2).findViewById(R.id.reminderDelete).performClick();
        awaitReply();
        List<JsonObject> held = phone.server.reminders(deviceId);
        assertEquals(2, held.size());
        assertEquals("Call the site office", held.get(0).get("message").getAsString());
        assertFalse(held.get(1).get("is_remainder_on").getAsBoolean());

        list.findViewById(R.id.back_image_button).performClick();
        phone.idle();
        // The network is reported as disconnected before the list reopens.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        push.findViewById(R.id.notification_event_layout).performClick();
        ReminderListActivity offline = phone.next(ReminderListActivity.class);
        assertEquals("Please check your internet connection", dialogText());
        phone.tapInDialog(R.id.customDialogOk);
        offline.findViewById(R.id.back_image_button).performClick();
        phone.idle();
        // Back from the offline list still returns to push settings.
        Phone.assertScreen(ServerPushNotificationConfiguration.class, phone.screen());
    }

    @Test
    public void aNewReminderKeepsItsTimeAndDaysWhenThePhoneTurns() {
        ServerPushNotificationConfiguration push = pushSettings(hub());
        push.findViewById(R.id.timerPushNotificationToggle).performClick();
        push.findViewById(R.id.notification_event_layout).performClick();
        ReminderListActivity list = phone.next(ReminderListActivity.class);
        awaitReply();
        list.findViewById(R.id.addButton).performClick();
        SetReminderActivity set = phone.next(SetReminderActivity.class);
        set.findViewById(R.id.alarm_time).performClick();
        TimePickerDialog time = (TimePickerDialog) phone.dialog();
        time.updateTime(19, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) set.findViewById(R.id.editEventNote)).setText("Lock the gate");
        row(set.findViewById(R.id.recyclerView), WEEK.indexOf("Tuesday")).performClick();
        // The phone turns after the time, note and day are set, so save is pressed on the
        // recreated screen and not on `set`.
        phone.rotate();
        phone.screen().findViewById(R.id.saveButton).performClick();
        awaitReply();
        JsonObject held = phone.server.reminders(phone.deviceId()).get(0);
        // The time is stored in 24-hour form and the days as a JSON array.
        assertEquals("19:45", held.get("alarm_time").getAsString());
        assertEquals("[\"Tuesday\"]", held.get("day").toString());
    }

    private SettingActivity hub() {
        // The stop button on the startup screen opens the settings hub.
        phone.signIn().findViewById(R.id.btnStop).performClick();
        return phone.next(SettingActivity.class);
    }

    private ServerPushNotificationConfiguration pushSettings(SettingActivity hub) {
        hub.findViewById(R.id.btnPushNotification).performClick();
        ServerPushNotificationConfiguration push = phone.next(ServerPushNotificationConfiguration.class);
        // The settings load from the server, so the test waits before returning.
        awaitReply();
        return push;
    }

    /** Adds a reminder as the user does: the add button, the time picked, the note typed, the days ticked, Save. */
    private void addReminder(ReminderListActivity list, int hour, int minute, String note, String... days) {
        list.findViewById(R.id.addButton).performClick();
        SetReminderActivity set = phone.next(SetReminderActivity.class);
        set.findViewById(R.id.alarm_time).performClick();
        TimePickerDialog time = (TimePickerDialog) phone.dialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) set.findViewById(R.id.editEventNote)).setText(note);
        RecyclerView weekDays = set.findViewById(R.id.recyclerView);
        // Each named row is tapped once, so naming a day twice would untick it.
        for (String day : days) row(weekDays, WEEK.indexOf(day)).performClick();
        set.findViewById(R.id.saveButton).performClick();
        awaitReply();
    }

    /** Waits while the app's "Please Wait..." shows. */
    private void awaitReply() {
        // Only the wait dialog, recognised by its cp_title view, holds the wait; no dialog or any
        // other dialog ends it.
        phone.await("the server's reply", () -> phone.dialog() == null || phone.dialog().findViewById(R.id.cp_title) == null);
    }

    private View row(RecyclerView rows, int position) {
        // Idling first lets the rows lay out, because a row that is not laid out has no view
        // holder and gives null.
        phone.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String dialogText() {
        // A custom dialog must be showing, or this throws.
        return ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString();
    }
}
