package ble.connection;

import com.landavik.utils.AlertConstants.AlertType;

/**
 * Device and watch events, as WearableBroadcastReceiver hands them over.
 */
public interface BleConnectionListener {
    void onDuoConnected(String address);

    void onDuoDisconnected(String address);

    /**
     * The type comes from an int extra; a missing extra gives kAlertTypeNone.
     */
    void onAlertTriggered(AlertType alertType);

    void onAlertAcknowledged();

    /**
     * A missing percent extra arrives as 0.
     */
    void onBatteryMessageReceived(int batteryPercent);

    void onWatchAlertCheckin(String checkInData);

    void onWatchManualCheckin(String checkInData);

    void sendMonitorStart();

    /**
     * The percent is text here and can be null.
     */
    void onWearableConnected(String batteryPercent);

    void onWearableDisconnect();

    void onSosConnectionFail();

    void onDuoConnectionProgress(boolean isStarted);

    void onAlertFrom(String deviceName, boolean isAlert);

    void onDataFromWatch();
}
