package ble.connection;

/**
 * Link state reported by a DuoConnectionHandler.
 */
public interface StateListener {
    void onGattConnected(String address);

    void onGattDisconnected(String address);

    void onSosStateChanged(boolean isStarted);
}
