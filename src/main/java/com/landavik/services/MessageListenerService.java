/*
 * Receives Wearable Data Layer messages from a connected node and re-sends them inside the app as
 * local broadcast intents, choosing the intent action by the message path. Every message is first
 * handed to alertHandler.handleMessage, whatever its path, and is then matched against the path
 * chain in onMessageReceived. The boolean preference "Monitor_Start" is shared state across these
 * calls: /MONITOR-START sets it, /MONITOR-STOP clears it, and every other path is ignored while it
 * is false. onCreate must build the complication updater and the alert handler before any message
 * or onAlertTimeout call, since both use them without null checks.
 */
package com.landavik.services;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.landavik.complicationprovider.CustomComplicationProviderService;

import android.support.wearable.complications.ProviderUpdateRequester;

import java.util.List;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import r1.StateListener;

import app.prefs.PreferenceStore;

import com.landavik.utils.AlertConstants;
import u1.AlertHandler;
import u1.Logger;

public class MessageListenerService extends WearableListenerService implements StateListener, CapabilityClient.OnCapabilityChangedListener {

    /**
     * Prefix joined to the source name in every Logger.log call of this class.
     */
    public final String logTag = "Wearable_log:: ";
    AlertHandler alertHandler;
    /**
     * Both complication fields stay null until onCreate fills them, and onAlertTimeout uses
     * complicationUpdater.
     */
    ComponentName complicationComponent = null;
    ProviderUpdateRequester complicationUpdater = null;

    /**
     * Broadcast check-in acknowledgement with its times
     */
    private void sendCheckInAck(String action, String currentTime, String checkInTime) {
        Intent intent = new Intent(action);
        // The check-in time goes under "start_time" and the phone's current time under
        // "phone_time", the same keys the pending-count broadcast uses.
        intent.putExtra("start_time", checkInTime);
        intent.putExtra("phone_time", currentTime);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Broadcast received alert with its type
     */
    private void broadcastAlert(String action, AlertConstants.AlertType type) {
        Intent intent = new Intent(action);
        // The alert type is sent as its enum ordinal, so receivers must decode it with the same
        // AlertType order, and reordering the enum changes the numbers sent.
        intent.putExtra("com.blacklinegps.ALERT_TYPE", type.ordinal());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastPendingAlert(String action, AlertConstants.AlertType type, String curTime, String countDown, String alertTitle) {
        Intent intent = new Intent(action);
        intent.putExtra("com.blacklinegps.ALERT_TYPE", type.ordinal());
        // The countdown value goes under the "start_time" key, not under a key of its own.
        intent.putExtra("start_time", countDown);
        intent.putExtra("phone_time", curTime);
        // alertTitle may be null; the /ACTION-PENDING-ALERT-RECEIVED path always passes null
        // here.
        intent.putExtra("alert_title", alertTitle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Broadcast an action without extras
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends configuration action
     */
    private void broadcastConfiguration(String action, String config) {
        Intent intent = new Intent(action);
        intent.putExtra("watch_configuration", config);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Translate alert title to enum alert type
     */
    public AlertConstants.AlertType alertTypeFromString(String alertName) {
        // Matching is exact and case-sensitive, and any name that matches none of the constants
        // falls through to kAlertTypeNone, which every caller treats as "broadcast nothing". For
        // example, a payload equal to ALERT_SILENT yields kAlertTypeSilent. A null name would
        // throw, but the callers here always pass a String built from message bytes or a JSON
        // value.
        AlertConstants.AlertType type = AlertConstants.AlertType.kAlertTypeNone;
        if (alertName.equals(AlertConstants.ALERT_EMERGENCY))
            type = AlertConstants.AlertType.kAlertTypeEmerency;
        else if (alertName.equals(AlertConstants.ALERT_SILENT))
            type = AlertConstants.AlertType.kAlertTypeSilent;
        else if (alertName.equals(AlertConstants.ALERT_CHECKIN))
            type = AlertConstants.AlertType.kAlertTypeCheckin;
        else if (alertName.equals(AlertConstants.ALERT_MISSED_CHECKIN))
            type = AlertConstants.AlertType.kAlertTypeMissedCheckin;
        else if (alertName.equals(AlertConstants.ALERT_FALL_DETECTED_ALERT))
            type = AlertConstants.AlertType.kAlertTypeFallDetetectedAlert;
        else if (alertName.equals(AlertConstants.ALERT_FALL_DETECTED))
            type = AlertConstants.AlertType.kAlertTypeFallDetected;
        else if (alertName.equals(AlertConstants.ALERT_NO_MOTION))
            type = AlertConstants.AlertType.kAlertTypeNoMotion;

        return type;
    }

    @Override
    public void onAlertTimeout() {
        // Asks the system to refresh every complication served by
        // CustomComplicationProviderService; this relies on onCreate having created
        // complicationUpdater.
        complicationUpdater.requestUpdateAll();
    }

    /**
     * Called when the capabilities of connected nodes change.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
    }

    /**
     * Called when an MessageEvent is received over the network.
     */

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // handleMessage runs before the path checks, so the handler also sees messages that the
        // chain below drops because monitoring is off.
        alertHandler.handleMessage(messageEvent.getPath(), messageEvent.getData());

        // Only /MONITOR-START and /MONITOR-STOP are handled regardless of the "Monitor_Start"
        // preference; every other path needs it to be true, and a message that fails that check
        // matches no branch and is dropped.
        if (messageEvent.getPath().equals("/ACTION-ALERT-RECEIVED") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            // The payload is the bare alert name, decoded with the platform default charset.
            String alertName = new String(messageEvent.getData());
            Logger.log(logTag + "MessageListenerService: ", "ALERT RECEIVED :" + alertName);
            AlertConstants.AlertType type = alertTypeFromString(alertName);
            if (type != AlertConstants.AlertType.kAlertTypeNone) {
                broadcastAlert("com.blacklinegps.ACTION_ALERT_RECIEVED", type);
            }

        } else if (messageEvent.getPath().equals("/PENDING-COUNT") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            String data = new String(messageEvent.getData());
            try {
                // getString throws if any of the four keys is missing, and the catch below then
                // only logs, so nothing is broadcast for that message.
                JSONObject jsonObject = new JSONObject(data);
                String current_time = jsonObject.getString("Curret_time");
                String count_ticks = jsonObject.getString("Count_down");
                String alertName = jsonObject.getString("AlertType");
                String alertTitle = jsonObject.getString("AlertTitle");
                Logger.log(logTag + "MessageListenerService: ", "ALERT RECEIVED :" + alertName);
                AlertConstants.AlertType type = alertTypeFromString(alertName);
                if (type != AlertConstants.AlertType.kAlertTypeNone) {
                    broadcastPendingAlert("com.blacklinegps.ACTION_PENDING_COUNT", type, current_time, count_ticks, alertTitle);
                }
            } catch (Exception ex) {
                Log.e("Loner Wearable", "on Send Configuration to wearable= " + ex.toString());
            }


        } else if (messageEvent.getPath().equals("/ACTION-PENDING-ALERT-RECEIVED") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            // Handled like /PENDING-COUNT and sent under the same action, except that "AlertTitle"
            // is not read, so a payload without that key still goes through.
            String data = new String(messageEvent.getData());
            try {
                JSONObject jsonObject = new JSONObject(data);
                String current_time = jsonObject.getString("Curret_time");
                String count_ticks = jsonObject.getString("Count_down");
                String alertName = jsonObject.getString("AlertType");
                Logger.log(logTag + "MessageListenerService: ", "ALERT RECEIVED :" + alertName);
                AlertConstants.AlertType type = alertTypeFromString(alertName);
                if (type != AlertConstants.AlertType.kAlertTypeNone) {
                    broadcastPendingAlert("com.blacklinegps.ACTION_PENDING_COUNT", type, current_time, count_ticks, null);
                }
            } catch (Exception ex) {
                Log.e("Loner Wearable", "on Send Configuration to wearable= " + ex.toString());
            }

        } else if (messageEvent.getPath().equals("/ACTION-ACKNOWLEDGE-RECEIVED") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            Logger.log(logTag + "MessageListenerService: ", "ACKNOWLEDGE RECEIVE");
            broadcastAction("com.blacklinegps.ACTION_ACKNOWLEDGE_RECIEVED");
        } else if (messageEvent.getPath().equals("/MONITOR-STOP")) {
            Logger.log(logTag + "MessageListenerService: ", "MONITOR STOP");
            // The flag is cleared before the broadcast, so gated messages arriving after this one
            // are ignored.
            PreferenceStore.putBoolean(this, "Monitor_Start", false);
            broadcastAction("com.blacklinegps.ACTION_STOP_MONITOR");
        } else if (messageEvent.getPath().equals("/CHECK-ACK") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            Logger.log(logTag + "MessageListenerService: ", "CHECK ACKNOWLEDGE RECEIVED");
            String data = new String(messageEvent.getData());
            try {
                JSONObject jsonObject = new JSONObject(data);
                String current_time = jsonObject.getString("Curret_time");
                String check_in_time = jsonObject.getString("check_in_time");
                // Needs both "Curret_time" and "check_in_time" in the JSON payload; if either is
                // missing, only the error is logged.
                sendCheckInAck("com.blacklinegps.CHECK_IN_ACKNOWLEDGE_RECIEVED", current_time, check_in_time);

            } catch (Exception ex) {
                Log.e("Loner Wearable", "on Send Configuration to wearable= " + ex.toString());
            }

        } else if (messageEvent.getPath().equals("/TIMER") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {

            String data = new String(messageEvent.getData());
            Logger.log(logTag + "MessageListenerService: ", "START MONITOR");

            try {
                // The timer payload is forwarded as raw text without parsing, so its format is
                // checked only by the broadcast's receivers.
                broadcastConfiguration("com.blacklinegps.ACTION_TIMER", data);
            } catch (Exception ex) {
                Log.e("Loner Wearable", "timer configuration" + ex.toString());
            }

        } else if (messageEvent.getPath().equals("/MONITOR-START")) {
            String data = new String(messageEvent.getData());
            Logger.log(logTag + "MessageListenerService: ", "START MONITOR");

            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(data);
                String isManualCheckinOn = jsonObject.getString("isManualCheckinOn");
                // parseBoolean returns true only for "true" in any letter case, so any other value
                // counts as automatic check-in and resets the alert handler.
                Boolean isManualCheckin = Boolean.parseBoolean(isManualCheckinOn);
                if (!isManualCheckin) {
                    alertHandler.resetAlert();
                }
                // The flag is set only after the JSON parses and contains "isManualCheckinOn";
                // otherwise the exception skips both this and the start broadcast.
                PreferenceStore.putBoolean(this, "Monitor_Start", true);
                broadcastConfiguration("com.blacklinegps.ACTION_START_MONITOR", data);
            } catch (Exception ex) {
                Log.e("Loner Wearable", "on Send Configuration to wearable= " + ex.toString());
            }


        } else if (messageEvent.getPath().equals("/CONNECTED") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            Logger.log(logTag + "MessageListenerService: ", "NETWORK CONNECTED");
            // The /CONNECTED and /DISCONNECTED paths are turned into the GATT connection actions,
            // carrying no extras.
            broadcastAction("com.blacklinegps.ACTION_GATT_CONNECTED");


        } else if (messageEvent.getPath().equals("/DISCONNECTED") && PreferenceStore.getBoolean(this, "Monitor_Start", false)) {
            Logger.log(logTag + "MessageListenerService: ", "NETWORK DISCONNECTED");
            broadcastAction("com.blacklinegps.ACTION_GATT_DISCONNECTED");


        }
    }

    @Override
    public void onConnectedNodes(List<Node> connectedNodes) {
        super.onConnectedNodes(connectedNodes);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        if (complicationComponent == null) {
            // Each component is built only once per service instance, and the updater needs
            // complicationComponent, so the component is created first.
            complicationComponent = new ComponentName(this, CustomComplicationProviderService.class);
        }
        if (complicationUpdater == null) {
            complicationUpdater = new ProviderUpdateRequester(this, complicationComponent);
        }

        // The handler is created after the complication updater, so the updater already exists if
        // the handler calls back into onAlertTimeout.
        alertHandler = new AlertHandler(this, this);
    }


}
