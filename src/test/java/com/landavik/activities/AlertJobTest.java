package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.landavik.Phone;
import com.landavik.R;
import com.landavik.utils.SliderUnlockWidget;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

/** The alerts that hang on the phone's own settings in the server's configuration: SOS with its call, silent, power key, phone no-motion. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void sosCallsTheConfiguredNumber() {
        // This phone's calls are taken by its maker's own call app.
        ComponentName callApp = new ComponentName("com.example.calls", "com.example.calls.CallActivity");
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(callApp);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(callApp, calls);
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        // The configuration is set after sign-in, which supplies the device id, and before
        // monitoring starts, so the session runs with it.
        phone.server.setConfiguration(deviceId, """
                {"mobile": {"emergency_enabled": true, "emergency_number": "112"}}""");
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        SliderUnlockWidget slider = monitoring.findViewById(R.id.seekEmergency);

        // The first swipe is cancelled in the countdown: only an alarm_acknowledged notification
        // is sent, never an alert.
        swipe(slider);
        phone.next(EmergencyCountdownActivity.class).findViewById(R.id.btnCancel).performClick();
        phone.await("monitoring again", () -> phone.screen() == monitoring);
        assertEquals("alarm_acknowledged", last(deviceId, "notification").get("type").getAsString());

        swipe(slider);
        phone.next(EmergencyCountdownActivity.class);
        EmergencyAlertActivity alert = phone.next(EmergencyAlertActivity.class);
        phone.await("the emergency alert", () -> !phone.server.reports(deviceId, "alert").isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9139);
        here.setLongitude(10.7522);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The location fix is given after the alert screen is up; advancing 100 ms lets the app
        // read it and start the call.
        shadowOf(phone.app.getSystemService(LocationManager.class)).simulateLocation(here);
        phone.advance(Duration.ofMillis(100));
        assertTrue("the call to the emergency number", phone.started().stream().anyMatch(intent ->
                Intent.ACTION_CALL.equals(intent.getAction()) && "tel:112".equals(intent.getDataString())
                        && phone.app.getPackageManager().resolveActivity(intent, 0) != null));

        alert.findViewById(R.id.btnEmergencyAcknowledge).performClick();
        AlertCheckinActivity checkin = phone.next(AlertCheckinActivity.class);
        ((EditText) checkin.findViewById(R.id.customTextEdt)).setText("Slipped on the stairs, fine now");
        checkin.findViewById(R.id.btnSendCheckin).performClick();
        phone.await("the note", () -> !phone.server.reports(deviceId, "message").isEmpty());
        assertEquals("Slipped on the stairs, fine now", last(deviceId, "message").get("message").getAsString());
        assertEquals("59.9139", last(deviceId, "location").get("latitude").getAsString());
        assertEquals("10.7522", last(deviceId, "location").get("longitude").getAsString());
        List<JsonObject> alerts = phone.server.reports(deviceId, "alert");
        // Two swipes but one alert: the cancelled countdown sent none.
        assertEquals(1, alerts.size());
        assertEquals("emergency_alert", alerts.get(0).getAsJsonObject("body").get("type").getAsString());
    }

    @Test
    public void silentAlertBuzzesThreeTimes() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        phone.server.setConfiguration(deviceId, """
                {"mobile": {"isSilentVibrateOn": true}}""");
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        SliderUnlockWidget slider = monitoring.findViewById(R.id.seekEmergency);

        // A silent alert starts on touch-down, so its screen appears while the finger is still on
        // the slider.
        phone.touch(slider, MotionEvent.ACTION_DOWN);
        SilentAlertActivity alert = phone.next(SilentAlertActivity.class);
        phone.touch(slider, MotionEvent.ACTION_UP);
        phone.await("the silent alert", () -> !phone.server.reports(deviceId, "alert").isEmpty());
        assertEquals("silent_alert", last(deviceId, "alert").get("type").getAsString());
        ShadowVibrator vibrator = shadowOf(phone.app.getSystemService(Vibrator.class));
        int buzzes = 0;
        // A buzz already running at the start is not counted; only a change from still to
        // vibrating counts as one more.
        boolean buzzing = vibrator.isVibrating();
        // Twenty-four quarter seconds sample six seconds; a buzz or gap shorter than 250 ms could
        // fall between samples.
        for (int quarter = 0; quarter < 24; quarter++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (vibrator.isVibrating() && !buzzing) buzzes++;
            buzzing = vibrator.isVibrating();
        }
        assertEquals("the silent vibration's buzzes", 3, buzzes);

        alert.findViewById(R.id.btnEmergencyAcknowledge).performClick();
        phone.next(AlertCheckinActivity.class).findViewById(R.id.btnSendCheckin).performClick();
        phone.await("the acknowledgement", () -> phone.server.reports(deviceId, "notification").stream()
                .anyMatch(report -> report.getAsJsonObject("body").get("type").getAsString().equals("alarm_acknowledged")));
    }

    @Test
    public void threePowerKeyPressesRaiseTheChosenAlert() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        // Without the power-key settings, three presses must raise nothing within two seconds.
        pressPowerKeyThreeTimes();
        phone.advance(Duration.ofSeconds(2));
        assertEquals(List.of(), phone.server.reports(deviceId, "alert"));
        // Holding the stop tab for a second ends monitoring and sends a logoff, so the new
        // configuration is used by a fresh session.
        phone.touch(monitoring.findViewById(R.id.btnTabStopMonitoring), MotionEvent.ACTION_DOWN);
        phone.advance(Duration.ofSeconds(1));
        phone.await("the logoff", () -> !phone.server.reports(deviceId, "logoff").isEmpty());

        phone.server.setConfiguration(deviceId, """
                {"mobile": {"isProgramableKeyEnabled": true, "alertForProgramableKey": "EMERGENCY ALERT"}}""");
        phone.startMonitoring(startup);
        pressPowerKeyThreeTimes();
        phone.next(EmergencyAlertActivity.class);
        phone.await("the emergency alert", () -> !phone.server.reports(deviceId, "alert").isEmpty());
        assertEquals("emergency_alert", last(deviceId, "alert").get("type").getAsString());
    }

    @Test
    public void aPhoneLyingStillRaisesNoMotion() {
        // The accelerometer has to exist before sign-in, or the app has no sensor to listen to.
        shadowOf(phone.app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        phone.server.setConfiguration(deviceId, """
                {"mobile": {"phone_no_motion_enabled": true, "phone_no_motion_timeout": 1, "phone_motion_sensitivity": "HIGH"}}""");
        phone.startMonitoring(startup);
        // The jolt after 40 s must restart the count: 20 s later no countdown shows, but 60 s
        // after the jolt it does.
        lieStill(Duration.ofSeconds(40));
        accelerate(0, 0, 2 * SensorManager.GRAVITY_EARTH);
        lieStill(Duration.ofSeconds(20));
        assertTrue("moved within the timeout", phone.started().stream().noneMatch(intent ->
                intent.getComponent() != null && intent.getComponent().getClassName().equals(PendingCountdownActivity.class.getName())));
        lieStill(Duration.ofSeconds(40));
        PendingCountdownActivity pending = phone.next(PendingCountdownActivity.class);
        phone.await("the no-motion notice", () -> phone.server.reports(deviceId, "notification").stream()
                .anyMatch(report -> report.getAsJsonObject("body").get("type").getAsString().equals("no_motion")));
        pending.findViewById(R.id.btnCancel).performClick();
        // 35 s after the cancel, no alert may have been sent.
        phone.advance(Duration.ofSeconds(35));
        assertEquals(List.of(), phone.server.reports(deviceId, "alert"));
    }

    /** The phone's accelerometer reads gravity alone, a second at a time. */
    private void lieStill(Duration time) {
        for (long second = 0; second < time.toSeconds(); second++) {
            // A fixed reading of gravity on z with a slight tilt on y, one reading per simulated
            // second.
            accelerate(0, 0.2f, SensorManager.GRAVITY_EARTH);
            phone.advance(Duration.ofSeconds(1));
        }
    }

    private void accelerate(float x, float y, float z) {
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    private void pressPowerKeyThreeTimes() {
        // Off, on, off counts as three power-key presses; idling after each broadcast delivers
        // them in order.
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF}) {
            phone.app.sendBroadcast(new Intent(action));
            phone.idle();
        }
    }

    /** The body of what the device last reported of this kind. */
    private JsonObject last(String deviceId, String kind) {
        List<JsonObject> reports = phone.server.reports(deviceId, kind);
        // Throws if nothing of this kind was reported; only the report's body is returned.
        return reports.get(reports.size() - 1).getAsJsonObject("body");
    }

    /** The user's finger drags the slider's thumb from its start to its end. */
    private void swipe(SliderUnlockWidget slider) {
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // All three events share one time, so the drag takes no time; it starts at the left
        // padding, where the thumb rests.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getPaddingLeft(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        phone.idle();
    }
}
