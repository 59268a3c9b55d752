package ble.connection;

import com.landavik.utils.AlertConstants.AlertType;

/**
 * One BLE link to a DUO or V.ALRT device, as UartService drives it.
 */
public interface DeviceLink {
    boolean initialize();

    boolean connectTo(String address);

    boolean ensureConnected(String address);

    void disconnect();

    void abort();

    void close();

    boolean isConnected();

    boolean isReady();

    /** Keeps the alert to resend when the link comes back. */
    void setAlertType(AlertType alertType);

    /** Sends the alert to the device now. */
    void setAlertMode(AlertType mode);

    void setListener(WearableEventListener wearableEventListener);

    void refreshDevice();

    void startHandshake();

    void requestStatus();

    void startAlarm();
}
