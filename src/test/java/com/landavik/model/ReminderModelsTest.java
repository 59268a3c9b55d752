package com.landavik.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The set-reminder screen returns its result through an Intent; an edit is also the server request body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReminderModelsTest {
    private final ArrayList<String> days = new ArrayList<>(Arrays.asList("Monday", "Sunday"));

    private static <T> T roundTrip(Parcelable sent, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T received = creator.createFromParcel(parcel);
        parcel.recycle();
        return received;
    }

    @Test
    public void newReminderSurvivesAParcel() {
        SelectedDayWithTime sent = new SelectedDayWithTime(days, "07:30 PM", "Lock the gate");
        assertEquals(sent, roundTrip(sent, SelectedDayWithTime.CREATOR));
    }

    @Test
    public void editedReminderSurvivesAParcelAndSendsTheServerNames() {
        UpdateReminder sent = new UpdateReminder(days, "19:30", "Lock the gate", "Europe/Oslo", false);
        assertEquals(sent, roundTrip(sent, UpdateReminder.CREATOR));
        assertEquals("{\"selected_days\":[\"Monday\",\"Sunday\"],\"alarm_time\":\"19:30\",\"message\":\"Lock the gate\","
                + "\"time_zone\":\"Europe/Oslo\",\"is_remainder_on\":false}", new Gson().toJson(sent));
    }
}
