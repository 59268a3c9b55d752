/*
 * Receives messages from a paired wearable node and turns them into app-local broadcasts, acting
 * only while a MonitoringActivity instance exists. Alert, acknowledge and check-in payloads go to
 * a WearableManager, which reports back through the inner WearableAlertCallback, whose methods
 * then broadcast the matching actions. Other paths, such as connect, disconnect and monitor start,
 * are broadcast directly. onCreate must build the callback and manager before any message is
 * handled. All broadcasts go through LocalBroadcastManager, so only receivers registered in this
 * process see them.
 */
package com.landavik.services;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import app.alert.LogFacade;
import app.logging.LogFiles;

import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.AlertConstants;

import java.util.List;

import wearable.WearableManager;

public class MessageListenerServices extends WearableListenerService {

    /**
     * Created in onCreate around the callback below; every alert, acknowledge and check-in payload
     * is handed to it.
     */
    WearableManager wearableManager;
    WearableAlertCallback callback;

    /**
     * Broadcasts the event-logging action. deviceType names the source, and actionFlag is true for
     * an alert and false for an acknowledgement, as the callback methods use it.
     */
    private void broadcastFirebaseEvent(String deviceType, boolean actionFlag) {
        Intent in = new Intent("com.blacklinegps.ACTION_LOG_FIREBASE_EVENT");
        in.putExtra("com.blacklinegps.TYPE_OF_BLE_DEVICE", deviceType);
        in.putExtra("com.blacklinegps.TYPE_OF_FIREBASE_EVENT_ACTION", actionFlag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void broadcastAction(final String action) {
        LogFiles.debugLog("Loner Wearable", "MessageListenerServices::broadcastUpdate(final String action)");
        LogFacade.logWithContext(this, " MessageListenerServices ::broadcastUpdate " + action);
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The alert type travels as its enum ordinal, so receivers must map it back with the same
     * declaration order; reordering AlertType changes which type they see.
     */
    private void broadcastAlertAction(final String action,
                                      final AlertConstants.AlertType alertType) {

        LogFiles.debugLog("Loner Wearable", "MessageListenerServices::broadcastUpdate(final String action, final AlertConstants.AlertType alertType)");
        LogFacade.logWithContext(this, " MessageListenerServices ::broadcastUpdate " + action + " " + alertType);
        final Intent intent = new Intent(action);

        intent.putExtra("com.blacklinegps.ALERT_TYPE", alertType.ordinal());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * checkInData is forwarded unparsed as a string extra; the callback passes its duration or
     * interval string here.
     */
    private void broadcastCheckInAction(final String action,
                                        final String checkInData) {

        LogFiles.debugLog("Loner Wearable", "MessageListenerServices::broadcastUpdate(final String action,final String check-in)");

        LogFacade.logWithContext(this, " MessageListenerServices ::broadcastUpdate " + action + " " + checkInData);

        final Intent intent = new Intent(action);
        intent.putExtra("com.blacklinegps.CHECK_IN_TYPE", checkInData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent after each check-in, check-in acknowledgement and monitor-start message, with no
     * extras.
     */
    private void broadcastWatchLogEvent() {
        Intent in = new Intent("com.blacklinegps.WATCH_ACTION_LOG_FIREBASE_EVENT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages that arrive while no MonitoringActivity instance exists are dropped without
        // logging, as are paths not listed below.
        if (MonitoringActivity.getInstance() != null) {
            if (messageEvent.getPath().equals("/ACTION-ALERT-RECEIVED")) {
                // Payload bytes are decoded with the platform default charset, so both devices
                // must agree on the encoding.
                String message = new String(messageEvent.getData());
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived " + message);
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived :ALERT_RECEIVE " + message);
                wearableManager.handleAlertReceived(message);
            } else if (messageEvent.getPath().equals("/ACTION-ACKNOWLEDGE-RECEIVED")) {
                String message = new String(messageEvent.getData());
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived " + message);
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived :ACTION_ACKNOWLEDGE_RECEIVED " + message);
                wearableManager.handleAcknowledgeReceived(message);
            } else if (messageEvent.getPath().equals("/CHECK-IN")) {
                String message = new String(messageEvent.getData());
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived " + message);
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived :CHECK_IN " + message);
                // Both check-in paths reach the same handler and differ only in the path string
                // passed, which lets WearableManager tell the two kinds apart.
                wearableManager.handleCheckIn(message, "/CHECK-IN");
                broadcastWatchLogEvent();
            } else if (messageEvent.getPath().equals("/MANUAL_CHECK-IN")) {
                String message = new String(messageEvent.getData());
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived " + message);
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived :CHECK_IN " + message);
                wearableManager.handleCheckIn(message, "/MANUAL_CHECK-IN");
                broadcastWatchLogEvent();
            } else if (messageEvent.getPath().equals("/MONITOR-START-RECEIVE")) {
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived monitor start receive");
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived : MONITOR_START_RECEIVE ");
                // The log event is broadcast before the monitor-receive action, and no payload is
                // read for this path.
                broadcastWatchLogEvent();
                broadcastAction("com.blacklinegps.ACTION_MONITOR_RECEIVE");
            } else if (messageEvent.getPath().equals("/CHECK-IN-ACKNOWLEDGE")) {
                LogFiles.debugLog("Loner_Wearable", "MessageListenerServices::onMessageReceived Check in acknowledge");
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived : CHECK IN ACKNOWLEDGE");
                // This action string and the two wearable connection ones below have no package
                // prefix, so receivers must register these exact strings.
                Intent in = new Intent("ACTION_WEAR_ACKNOWLWEDGEMENT_RECIEVED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                broadcastWatchLogEvent();
            } else if (messageEvent.getPath().equals("/CONNECTED")) {
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived Connection completed with watch");
                LogFiles.debugLog("Loner Wearable", "MessageListenerServices::onMessageReceived Connection completed with watch");
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived : WEARABLE_CONNECTED");
                // The payload is passed on unparsed as the battery-percent extra.
                final String message = new String(messageEvent.getData());
                Intent in = new Intent("ACTION_WEARABLE_CONNECTED");
                in.putExtra("com.blacklinegps.BATTERY_PERCENT", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            } else if (messageEvent.getPath().equals("/DISCONNECTED")) {
                Log.d("Loner_Wearable", "MessageListenerServices::onMessageReceived Connection is disconnected");
                LogFiles.debugLog("Loner Wearable", "MessageListenerServices::onMessageReceived Connection is disconnected");
                LogFacade.logWithContext(this, " MessageListenerServices :: onMessageReceived : onMessageReceived Connection is disconnected");
                Intent in = new Intent("ACTION_WEARABLE_DISCONNECTED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            }
        }
    }

    /**
     * Both overrides only delegate to the base class; capability and node changes are not acted on
     * here.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
    }

    @Override
    public void onConnectedNodes(List<Node> list) {
        super.onConnectedNodes(list);
    }

    public MessageListenerServices() {
        super();
    }

    /**
     * Order matters: the callback must exist before the manager that is constructed with it.
     * onCreate runs before any message callback, so wearableManager is set by the time
     * onMessageReceived uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogFacade.logWithContext(this, " MessageListenerServices :: onCreate");
        callback = new WearableAlertCallback();
        wearableManager = new WearableManager(callback);
    }

    /**
     * As an inner class, each method reaches the enclosing service's broadcast helpers;
     * WearableManager reports decoded watch events through it.
     */
    public class WearableAlertCallback {
        public void onAlertTriggered(AlertConstants.AlertType alertType) {
            LogFiles.debugLog("Loner Wearable", "MessageListenerServices::WearableAlertCallback:alertTriggered");
            LogFacade.logWithContext(MessageListenerServices.this, " MessageListenerServices :: WearableAlertCallback:alertTriggered");
            // An alert logs the event with flag true before broadcasting the alert type;
            // onAcknowledgeReceived does the same with false.
            broadcastFirebaseEvent("Watch", true);
            broadcastAlertAction("com.blacklinegps.ACTION_ALERT_RECIEVED", alertType);
        }

        public void onAcknowledgeReceived() {
            LogFiles.debugLog("Loner Wearable", "MessageListenerServices::WearableAlertCallback:acknowledgeRecieved");
            LogFacade.logWithContext(MessageListenerServices.this, " MessageListenerServices ::acknowledgeReceived");
            broadcastFirebaseEvent("Watch", false);
            broadcastAction("com.blacklinegps.ACTION_ACKNOWLEDGE_RECIEVED");
        }

        public void onManualCheckIn(String selectedDurationTime) {
            LogFiles.debugLog("Loner Wearable", "MessageListenerServices::WearableAlertCallback:alertManualCheckIn");
            LogFacade.logWithContext(MessageListenerServices.this, " MessageListenerServices ::alertManualCheckIn");
            broadcastCheckInAction("com.blacklinegps.ACTION_MANUAL_CHECK_IN", selectedDurationTime);
        }

        /**
         * Unlike onManualCheckIn, this method only writes the debug log and skips the LogFacade
         * entry.
         */
        public void onAlertCheckIn(String intervalTime) {
            LogFiles.debugLog("Loner Wearable", "MessageListenerServices::WearableAlertCallback:alertCheckIn");
            broadcastCheckInAction("com.blacklinegps.ACTION_CHECK_IN", intervalTime);
        }
    }
}
