package wearable;

import com.landavik.services.MessageListenerServices.WearableAlertCallback;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;

/**
 * Turns the watch's messages into WearableAlertCallback calls.
 */
public class WearableManager {
    private final WearableAlertCallback callback;

    public WearableManager(WearableAlertCallback callback) {
        this.callback = callback;
    }

    /** alertName is one of the AlertConstants.ALERT_* names; unknown names are dropped. */
    public void handleAlertReceived(String alertName) {
        // alertName must not be null, since equals is called on it.
        AlertType type = AlertType.kAlertTypeNone;
        // If two ALERT_* names share a value, the first branch wins.
        if (alertName.equals(AlertConstants.ALERT_EMERGENCY)) {
            type = AlertType.kAlertTypeEmerency;
        } else if (alertName.equals(AlertConstants.ALERT_SILENT)) {
            type = AlertType.kAlertTypeSilent;
        } else if (alertName.equals(AlertConstants.ALERT_CHECKIN)) {
            type = AlertType.kAlertTypeCheckin;
        } else if (alertName.equals(AlertConstants.ALERT_MISSED_CHECKIN)) {
            type = AlertType.kAlertTypeMissedCheckin;
        } else if (alertName.equals(AlertConstants.ALERT_FALL_DETECTED)) {
            type = AlertType.kAlertTypeFallDetected;
        } else if (alertName.equals(AlertConstants.ALERT_FALL_DETECTED_ALERT)) {
            type = AlertType.kAlertTypeFallDetetectedAlert;
        } else if (alertName.equals(AlertConstants.ALERT_NO_MOTION)) {
            type = AlertType.kAlertTypeNoMotion;
        } else if (alertName.equals(AlertConstants.ALERT_NO_MOTION_ALERT)) {
            type = AlertType.kAlertTypeNoMotionAlert;
        }
        if (type != AlertType.kAlertTypeNone) {
            callback.onAlertTriggered(type);
        }
    }

    public void handleAcknowledgeReceived(String message) {
        // message is not read. Every acknowledge gives the same call.
        callback.onAcknowledgeReceived();
    }

    /** path is "/MANUAL_CHECK-IN" for a manual check-in, else the check-in answers an alert. */
    public void handleCheckIn(String message, String path) {
        // Comparing on the constant side makes a null path count as an alert check-in.
        if ("/MANUAL_CHECK-IN".equals(path)) {
            callback.onManualCheckIn(message);
        } else {
            callback.onAlertCheckIn(message);
        }
    }
}
