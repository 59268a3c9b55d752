package ble.connection;

/**
 * The writes the DUO/V.ALRT protocol layer makes on the link.
 */
public interface AlertSender {
    void sendData(byte[] data);

    void sendAlertData(byte[] data);

    void sendAlertLevel(byte[] data);

    void handleSosCommand(byte[] data);

    boolean isConnected();
}
