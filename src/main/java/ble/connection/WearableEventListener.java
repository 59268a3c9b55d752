package ble.connection;

/**
 * The screen that picks a device: told when a connect attempt ends and when the link drops.
 */
public interface WearableEventListener {
    /** message is null on success, else the text to show. */
    void showToastAndReset(String message);

    void retryPendingConnect();
}
