package ble.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landavik.utils.AlertConstants.AlertType;

/**
 * Turns the local broadcasts of UartService and MessageListenerServices into BleConnectionListener
 * calls.
 */
public class WearableBroadcastReceiver extends BroadcastReceiver {
    private final BleConnectionListener listener;

    public WearableBroadcastReceiver(BleConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action is ignored, as is any action not listed below.
        if (action == null) {
            return;
        }
        switch (action) {
            // Action and extra names must match the senders' strings exactly; an unmatched action
            // is silently dropped.
            case "com.blacklinegps.ACTION_GATT_CONNECTED":
                // The address is null when the sender left out the extra.
                listener.onDuoConnected(intent.getStringExtra("com.blacklinegps.DUO_ADDRESS"));
                break;
            case "com.blacklinegps.ACTION_GATT_DISCONNECTED":
                listener.onDuoDisconnected(intent.getStringExtra("com.blacklinegps.DUO_ADDRESS"));
                break;
            case "com.blacklinegps.ACTION_ALERT_RECIEVED":
                // The int is an index into AlertType.values(), so sender and receiver must share
                // the enum order; a number outside the range throws
                // ArrayIndexOutOfBoundsException.
                listener.onAlertTriggered(AlertType.values()[intent.getIntExtra("com.blacklinegps.ALERT_TYPE", AlertType.kAlertTypeNone.ordinal())]);
                break;
            case "com.blacklinegps.ACTION_ACKNOWLEDGE_RECIEVED":
                listener.onAlertAcknowledged();
                break;
            case "com.blacklinegps.ACTION_BATTERY_MESSAGE_RECIEVED":
                // A missing percent reads as 0, the same as a real 0.
                listener.onBatteryMessageReceived(intent.getIntExtra("com.blacklinegps.BATTERY_PERCENT", 0));
                break;
            case "com.blacklinegps.ACTION_CHECK_IN":
                // Both check-in actions read the same CHECK_IN_TYPE extra; only the action tells
                // them apart.
                listener.onWatchAlertCheckin(intent.getStringExtra("com.blacklinegps.CHECK_IN_TYPE"));
                break;
            case "com.blacklinegps.ACTION_MANUAL_CHECK_IN":
                listener.onWatchManualCheckin(intent.getStringExtra("com.blacklinegps.CHECK_IN_TYPE"));
                break;
            case "com.blacklinegps.ACTION_MONITOR_RECEIVE":
                listener.sendMonitorStart();
                break;
            // These two names carry no prefix, so senders must use exactly these strings.
            case "ACTION_WEARABLE_CONNECTED":
                // The watch sends its battery level as text.
                listener.onWearableConnected(intent.getStringExtra("com.blacklinegps.BATTERY_PERCENT"));
                break;
            case "ACTION_WEARABLE_DISCONNECTED":
                listener.onWearableDisconnect();
                break;
            case "com.blacklinegps.ACTION_SOS_CONNECTION":
                listener.onSosConnectionFail();
                break;
            case "com.blacklinegps.ACTION_START_SOS_CONNECTION":
                // A missing extra reads as false.
                listener.onDuoConnectionProgress(intent.getBooleanExtra("com.blacklinegps.IS_START_ANIMATION", false));
                break;
            case "com.blacklinegps.ACTION_LOG_FIREBASE_EVENT":
                // A missing flag reads as false.
                listener.onAlertFrom(intent.getStringExtra("com.blacklinegps.TYPE_OF_BLE_DEVICE"),
                        intent.getBooleanExtra("com.blacklinegps.TYPE_OF_FIREBASE_EVENT_ACTION", false));
                break;
            case "com.blacklinegps.WATCH_ACTION_LOG_FIREBASE_EVENT":
                listener.onDataFromWatch();
                break;
        }
    }
}
