package ble.connection;

import com.landavik.utils.AlertConstants.AlertType;

/**
 * The monitoring screen, asked by DuoFlowHandler about incoming alerts.
 */
public interface AlertFlowCallback {
    boolean isAlertHandled(AlertType alertType);

    void onAlertReceived(AlertType alertType);
}
