package com.landavik.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reminder screens hand a Remainder to each other through an Intent, so it must survive a parcel. */
@RunWith(RobolectricTestRunner.class)
public class RemainderTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        // Two days are given so that a lost or reordered list shows up.
        Remainder sent = new Remainder(7, "08:30 AM", "Call the office",
                new ArrayList<>(Arrays.asList("Monday", "Friday")), "Europe/Oslo", true);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The parcel is rewound to the start before it is read back.
        parcel.setDataPosition(0);
        Remainder received = Remainder.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // This relies on Remainder.equals comparing every field.
        assertEquals(sent, received);
    }
}
