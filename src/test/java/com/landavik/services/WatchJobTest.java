package com.landavik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonObject;
import com.landavik.Phone;
import com.landavik.R;
import com.landavik.activities.EmergencyAlertActivity;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.StartupActivity;
import com.landavik.complicationprovider.CustomComplicationProviderService;
import com.landavik.utils.AlertConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import r1.ForegroundHelper;
import r1.NetworkNotifier;

/**
 * The watch, through the Wear stand-in's two nodes in this process: each test drives one side and plays the
 * other side's messages (both sides share prefs and local broadcasts here).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchJobTest {
    @Rule
    public final Phone phone = new Phone();

    /** The phone while monitoring: the watch's check-in, its answer to the check-in prompt and its alert reach the server. */
    @Test
    public void theWatchChecksInAndAlerts() {
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);

        fromWatch("/CHECK-IN", AlertConstants.EMPTY_WATCH_DATA);
        phone.await("the watch's check-in", () -> phone.server.reports(deviceId, "notification").size() == 1);
        assertEquals("alarm_acknowledged", type(phone.server.reports(deviceId, "notification").get(0)));

        phone.advance(Duration.ofMinutes(60).plusSeconds(2));
        Dialog prompt = phone.dialog();
        assertNotNull(prompt);
        fromWatch("/CHECK-IN-ACKNOWLEDGE", "");
        assertFalse(prompt.isShowing());
        String fromTheWatch = monitoring.getString(R.string.msg_check_in_from_wear_button_require);
        phone.await("the check-in from the watch", () -> phone.server.reports(deviceId, "message").stream()
                .anyMatch(report -> report.getAsJsonObject("body").get("message").getAsString().equals(fromTheWatch)));

        fromWatch("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_EMERGENCY);
        Phone.assertScreen(EmergencyAlertActivity.class, phone.next(EmergencyAlertActivity.class));
        phone.await("the watch's alert", () -> !phone.server.reports(deviceId, "alert").isEmpty());
        assertEquals("emergency_alert", type(phone.server.reports(deviceId, "alert").get(0)));
    }

    /**
     * The watch: its screen binds the sender service, which asks the phone for the state before the screen
     * listens to it; the phone's start, the pending check-in's countdown and the check-in ack are handed on;
     * the screen's check-in reaches the phone.
     */
    @Test
    public void theWatchHandsOnThePhonesMessages() {
        List<Intent> handedOn = new ArrayList<>();
        IntentFilter actions = new IntentFilter("com.blacklinegps.ACTION_START_MONITOR");
        actions.addAction("com.blacklinegps.ACTION_PENDING_COUNT");
        actions.addAction("com.blacklinegps.CHECK_IN_ACKNOWLEDGE_RECIEVED");
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handedOn.add(intent);
            }
        }, actions);
        MessageSenderService[] sender = bindSender();
        phone.await("the watch asking for the state", () -> toPhone().contains("/MONITOR-START-RECEIVE"));

        String start = "{\"isEmergencyOn\": \"true\", \"isManualCheckinOn\": \"true\", \"is_watch_vibration\": \"true\","
                + " \"Curret_time\": \"12:00:00\", \"Local_Lan\": \"en\", \"check_in_time\": \"3600000\"}";
        fromPhone("/MONITOR-START", start);
        fromPhone("/ACTION-PENDING-ALERT-RECEIVED", "{\"Curret_time\": \"13:00:00\", \"Count_down\": \"60\", \"AlertType\": \"CHECK-IN\"}");
        assertEquals(2, handedOn.size());
        assertEquals(start, handedOn.get(0).getStringExtra("watch_configuration"));
        assertEquals(AlertConstants.AlertType.kAlertTypeCheckin.ordinal(), handedOn.get(1).getIntExtra("com.blacklinegps.ALERT_TYPE", -1));
        assertEquals("60", handedOn.get(1).getStringExtra("start_time"));
        phone.advance(Duration.ofSeconds(60));
        Intent update = shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> ProviderUpdateRequester.ACTION_REQUEST_UPDATE_ALL.equals(i.getAction())).findFirst().orElseThrow();
        assertEquals(new ComponentName(phone.app, CustomComplicationProviderService.class),
                update.getParcelableExtra(ProviderUpdateRequester.EXTRA_PROVIDER_COMPONENT));
        fromPhone("/CHECK-ACK", "{\"Curret_time\": \"13:00:30\", \"check_in_time\": \"3600000\", \"isTimerReset\": \"true\"}");
        assertEquals("3600000", handedOn.get(2).getStringExtra("start_time"));

        WatchScreen screen = new WatchScreen();
        sender[0].setListeners(screen, screen);
        sender[0].sendAckMessage("/CHECK-IN", AlertConstants.EMPTY_WATCH_DATA, 7);
        phone.await("the check-in at the phone", () -> toPhone().contains("/CHECK-IN"));
        phone.await("the screen told", () -> screen.sent.equals(List.of(7)));
    }

    /**
     * The watch's check-in while it has no phone node stored (its lookup found none when it started): the
     * lookup runs again, and the check-in reaches the phone.
     */
    @Test
    public void theWatchChecksInBeforeItKnowsThePhone() {
        MessageSenderService[] sender = bindSender();
        phone.await("the watch asking for the state", () -> toPhone().contains("/MONITOR-START-RECEIVE"));
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().remove("node_id").commit();

        WatchScreen screen = new WatchScreen();
        sender[0].setListeners(screen, screen);
        sender[0].sendAckMessage("/CHECK-IN", AlertConstants.EMPTY_WATCH_DATA, 7);
        phone.await("the screen told", () -> screen.sent.equals(List.of(7)));
        assertTrue(toPhone().contains("/CHECK-IN"));
    }

    /** Binds the watch's sender service as its screen does; the array holds the service once bound. */
    private MessageSenderService[] bindSender() {
        MessageSenderService[] sender = new MessageSenderService[1];
        phone.app.bindService(new Intent(phone.app, MessageSenderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                sender[0] = ((MessageSenderService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return sender;
    }

    private static String type(JsonObject report) {
        return report.getAsJsonObject("body").get("type").getAsString();
    }

    /** A message the watch sends to the phone. */
    private void fromWatch(String path, String data) {
        Wearable.getMessageClient(phone.app).sendMessage("phone", path, data.getBytes());
        phone.runStartedServices(MessageListenerServices.class);
    }

    /** A message the phone sends to the watch. */
    private void fromPhone(String path, String data) {
        Wearable.getMessageClient(phone.app).sendMessage("watch", path, data.getBytes());
        phone.runStartedServices(MessageListenerService.class);
    }

    /** The paths of the messages that reached the phone's listener service. */
    private List<String> toPhone() {
        List<String> paths = new ArrayList<>();
        for (Intent intent : shadowOf(phone.app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(MessageListenerServices.class.getName())) {
                paths.add(intent.getStringExtra("path"));
            }
        }
        return paths;
    }

    /** The watch's screen as the sender service's listener: the request ids it was told reached the phone. */
    private static final class WatchScreen implements NetworkNotifier, ForegroundHelper {
        final List<Integer> sent = new ArrayList<>();

        @Override
        public void onSendFailed(int requestId) {
        }

        @Override
        public void onSendSucceeded(int requestId) {
            sent.add(requestId);
        }

        @Override
        public void showSearching() {
        }

        @Override
        public void showNoNode() {
        }

        @Override
        public void showConnected() {
        }

        @Override
        public void showDisconnected() {
        }
    }
}
