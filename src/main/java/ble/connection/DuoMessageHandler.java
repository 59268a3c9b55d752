package ble.connection;

import com.landavik.utils.AlertConstants.AlertType;

/**
 * The DUO/V.ALRT protocol layer: parses what the device sends and builds what goes to it.
 */
public interface DuoMessageHandler {
    void attachDeviceLink(DeviceLink link);

    void onMessageReceived(byte[] message);

    void onButtonMessage(byte[] message);

    void onBatteryLevel(int level);

    AlertType getCurrentAlertType();

    void setPendingAlert(AlertType alertType);

    boolean isAlertPending();

    void sendAlertCommand(AlertType alertType);

    void sendAlert(AlertType alertType);

    void resendPendingAlertCommand();

    void resendPendingAlert();

    void resetButtonByte();

    void refreshListener();
}
