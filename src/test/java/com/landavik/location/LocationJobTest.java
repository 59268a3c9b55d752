package com.landavik.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavik.Phone;
import com.landavik.R;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.StartupActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** Monitoring reports where the phone is: the best fix of the first minute, then one each GPS publish period. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void theBestFixReachesTheServerAndAPeriodWithoutOneSendsAStatus() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        ShadowLocationManager gps = shadowOf(phone.app.getSystemService(LocationManager.class));

        // A fix accurate to 5 m comes first, and a later one of 60 m follows within the same
        // minute.
        gps.simulateLocation(fix(59.9139, 10.7522, 5));
        phone.advance(Duration.ofSeconds(20));
        gps.simulateLocation(fix(59.9200, 10.7600, 60));
        phone.advance(Duration.ofSeconds(40));
        phone.await("the first minute's fix", () -> !phone.server.reports(deviceId, "location").isEmpty());
        JsonObject sent = phone.server.reports(deviceId, "location").get(0).getAsJsonObject("body");
        // The more accurate, earlier fix is sent, not the latest one.
        assertEquals("59.9139", sent.get("latitude").getAsString());
        assertEquals("10.7522", sent.get("longitude").getAsString());

        int statuses = phone.server.reports(deviceId, "status").size();
        // Thirty minutes with no new fix brings exactly one status report.
        phone.advance(Duration.ofMinutes(30));
        phone.await("the period's status", () -> phone.server.reports(deviceId, "status").size() == statuses + 1);
        // The period without a fix sends no second location.
        assertEquals(1, phone.server.reports(deviceId, "location").size());
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
