package countdown;

import com.landavik.utils.AlertConstants.AlertType;

/**
 * Sends alerts and acknowledgements to the server.
 */
public interface AlertReporter {
    /**
     * Kinds are AlertType values, whose ordinals are the DUO alarm byte.
     */
    void reportAlert(AlertType alertType);

    void reportAcknowledged(AlertType alertType);
}
