package com.landavik.firebaseMessageService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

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

/** What Firebase Cloud Messaging hands the app: the server's push messages and a refreshed token. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void aDailyReminderShowsAndATerminationOnlyInTheBackground() {
        phone.signIn();
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        deliver(message("Termination_Msg", "Monitoring has ended for today"));
        // In the foreground, a termination message shows no notification.
        assertEquals(0, shadowOf(notifications).size());
        deliver(message("Daily_notification_message", "Remember to start monitoring"));
        assertEquals("Remember to start monitoring", shown(notifications));

        // Going home puts the app in the background.
        phone.home();
        deliver(message("Termination_Msg", "Monitoring has ended for today"));
        // shown() requires exactly one notification, so the termination's notice takes the place
        // of the reminder's instead of adding a second.
        assertEquals("Monitoring has ended for today", shown(notifications));
    }

    @Test
    public void theMonitorGoesOnWithARefreshedToken() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        phone.startMonitoring(startup);
        phone.await("the first monitor report", () -> phone.server.reports(deviceId, "continuous-monitor").size() == 1);

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .setClass(phone.app, LonerFirebaseMessageService.class).putExtra("token", "refreshed-token"));
        // The first registration happened at sign-in, so a count of two means the refreshed token
        // was registered.
        phone.await("the new token registered", () -> phone.server.reports(deviceId, "fcm-register").size() == 2);
        // Five minutes brings the next monitor report.
        phone.advance(Duration.ofMinutes(5));
        phone.await("the next monitor report", () -> phone.server.reports(deviceId, "continuous-monitor").size() == 2);
        List<JsonObject> reports = phone.server.reports(deviceId, "continuous-monitor");
        // The second monitor report carries the refreshed token.
        assertEquals("refreshed-token", reports.get(1).getAsJsonObject("body").get("fcm_token").getAsString());
    }

    /** Firebase starts the app's messaging service with the intent. */
    private void deliver(Intent intent) {
        phone.app.startService(intent);
        // startService only queues the intent, and running the started services delivers it.
        phone.runStartedServices(LonerFirebaseMessageService.class);
    }

    /** A push message from the monitoring server as Firebase delivers it. */
    private Intent message(String key, String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(phone.app, LonerFirebaseMessageService.class).putExtra(key, text);
    }

    private static String shown(NotificationManager notifications) {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
