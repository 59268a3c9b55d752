/*
 * Routes each alert type passed to handleDuoAlert to its screen, either through launcher calls
 * when the app is in the background or by starting the activity directly in the foreground. The
 * constructor registers with the process lifecycle: ON_START and ON_STOP set a static app state
 * that handleDuoAlert reads, and ON_RESUME reopens the screen for the current alert type.
 * handleDuoAlert skips types the callback reports as handled, then broadcasts locally, informs the
 * callback and records the active and current types and the same-alert flag. completeCheckIn
 * clears the current type and broadcasts check-in completion, and acknowledgeDuoAlert broadcasts
 * an acknowledgement only for check-in or SOS-find alert types.
 */
package com.landavik.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.activities.AlertStateActivity;
import com.landavik.activities.EmergencyAlertActivity;
import com.landavik.activities.MissedCheckinActivity;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.PendingCountdownActivity;
import com.landavik.activities.SilentAlertActivity;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.AppState;

import ble.connection.AlertFlowCallback;

import app.alert.LogFacade;
import app.alert.VibrationManager;

public class DuoFlowHandler implements LifecycleObserver {

    /**
     * Static and shared by all instances; it stays null until the first ON_START, ON_STOP or
     * setAppState call, and a null value takes the foreground path in handleDuoAlert.
     */
    private static AppState currentAppState;

    private Context context;
    /**
     * Drives the screen reopened on every resume; completeCheckIn clears it to kAlertTypeNone,
     * while activeAlertType is never cleared by this class.
     */
    private AlertType currentAlertType = AlertType.kAlertTypeNone;
    private AlertType activeAlertType = AlertType.kAlertTypeNone;
    private boolean sameAlertTriggered = false;
    /**
     * Changed only through setAckReceived and read only on resume; the foreground path of
     * handleDuoAlert always passes false instead.
     */
    private boolean ackReceived = false;
    private AlertFlowCallback flowCallback;

    public DuoFlowHandler(Context context, AlertFlowCallback flowCallback) {
        this.context = context;
        this.flowCallback = flowCallback;
        // Registering with the process lifecycle makes the annotated methods fire for the whole
        // app going to foreground, background or resume, not for one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The emergency case stops vibration before launching. The fall and no-motion pending screens
     * are fired only if the callback still reports the type unhandled after handleDuoAlert called
     * onAlertReceived. Types with no case here, such as check-in, are only logged.
     */
    private void dispatchBackgroundAlert(AlertType alertType) {
        switch (alertType) {
            case kAlertTypeEmerency:
                VibrationManager.finishVibration();
                ActivityLauncher.fireEmergencyAlert(context, EmergencyAlertActivity.class);
                break;
            case kAlertTypeFallDetected:
                if(!flowCallback.isAlertHandled(alertType)) {
                    ActivityLauncher.fireFallDetectionPending(context, PendingCountdownActivity.class);
                }
                break;
            case kAlertTypeNoMotion:
                if(!flowCallback.isAlertHandled(alertType)) {
                    ActivityLauncher.firePendingNoMotion(context, PendingCountdownActivity.class);
                }
                break;
            case kAlertTypeSilent:
                ActivityLauncher.fireSilentAlert(context, SilentAlertActivity.class);
                break;
            case kAlertTypeMissedCheckin:
                ActivityLauncher.fireMissedCheckin(context, MissedCheckinActivity.class);
                break;
            case kAlertTypeFallDetetectedAlert:
                // current appState is not in foreground
                ActivityLauncher.fireFallDetectedAlert(context, AlertStateActivity.class);
                break;
            case kAlertTypeNoMotionAlert:
                // current appState is not in foreground
                ActivityLauncher.fireNoMotionAlert(context, AlertStateActivity.class);
                break;

            default:
                LogFacade.logWithContext(context, " DuoFlowHandler::[ERROR] Wrong alert received");
                break;

        }
    }

    /**
     * Clears all launcher notifications first. Every case that opens a screen casts context to
     * Activity for the fade transition, so context must be an Activity then; kAlertTypeNone only
     * clears notifications.
     */
    private void startAlertActivity(AlertType alertType, boolean sameAlert, boolean acknowledge) {
        ActivityLauncher.cancelAllNotifications();
        switch (alertType) {
            case kAlertTypeEmerency: {
                Intent intent = new Intent(context, EmergencyAlertActivity.class);
                intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
                // Only the emergency and silent screens receive the acknowledge flag.
                intent.putExtra("ALERT_ACK", acknowledge);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case kAlertTypeSilent: {
                Intent intent = new Intent(context, SilentAlertActivity.class);
                intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
                intent.putExtra("ALERT_ACK", acknowledge);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case kAlertTypeFallDetected: {
                Intent intent = new Intent(context, PendingCountdownActivity.class);
                // The enum ordinal is sent, so its value shifts if the AlertType constants are
                // reordered.
                intent.putExtra("ALERT_TYPE", AlertType.kAlertTypeFallDetected.ordinal());
                intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case kAlertTypeNoMotion: {
                Intent intent = new Intent(context, PendingCountdownActivity.class);
                intent.putExtra("ALERT_TYPE", AlertType.kAlertTypeNoMotion.ordinal());
                intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            // The missed check-in screen gets no extras, so neither the same-alert nor the
            // acknowledge flag reaches it.
            case kAlertTypeMissedCheckin: {
                Intent intent = new Intent(context, MissedCheckinActivity.class);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case kAlertTypeFallDetetectedAlert: {
                Intent intent = new Intent(context, AlertStateActivity.class);
                intent.putExtra("ALERT_TYPE", AlertType.kAlertTypeFallDetetectedAlert.ordinal());
                intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
                context.startActivity(intent);
                // Alert-state types are also recorded on MonitoringActivity, after the activity
                // start.
                MonitoringActivity.setAlertType(AlertType.kAlertTypeFallDetetectedAlert);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case kAlertTypeNoMotionAlert: {
                Intent intent = new Intent(context, AlertStateActivity.class);
                intent.putExtra("ALERT_TYPE", AlertType.kAlertTypeNoMotionAlert.ordinal());
                intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
                context.startActivity(intent);
                MonitoringActivity.setAlertType(AlertType.kAlertTypeNoMotionAlert);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case kAlertTypeNone:
                break;

            default:
                LogFacade.logWithContext(context, " DuoFlowHandler::[ERROR] Wrong alert received");
                break;

        }
    }

    private void broadcastDuoAlert(boolean sameAlert) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        Intent intent = new Intent("ACTION_DUO_ALERT_RECIEVED");
        intent.putExtra("SAME_ALERT_TRIGGERED", sameAlert);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static AppState getAppState() {
        return currentAppState;
    }

    public void setSameAlertTriggered(boolean sameAlertTriggered) {
        this.sameAlertTriggered = sameAlertTriggered;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        Log.d("Lifecycle", "On_Start");
        setAppState(AppState.ForegroundState);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appOnResume() {
        Log.d("Lifecycle", "On_Resume");
        // Runs on every app resume: example, a fall alert received in the background leaves
        // currentAlertType at kAlertTypeFallDetected, so resuming reopens PendingCountdownActivity
        // with that ordinal until completeCheckIn clears it.
        startAlertActivity(getCurrentAlertType(), isSameAlertTriggered(), isAckReceived());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appOnStop() {
        Log.d("Lifecycle", "On_Stop");
        setAppState(AppState.BackgroundState);
    }

    /**
     * Clearing the current type stops the resume relaunch; the second broadcast carries a restart
     * flag set to true.
     */
    public void completeCheckIn() {
        setCurrentAlertType(AlertType.kAlertTypeNone);
        LogFacade.logWithContext(context, " DuoFlowHandler::check in note completed now go to monitoring screen");
        Intent intent = new Intent("ACTION_WEAR_CHECK_NOTE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Intent checkInInfo = new Intent("IF_CHECKIN_INFO");
        checkInInfo.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(checkInInfo);
    }

    public AlertType getActiveAlertType() {
        return activeAlertType;
    }

    public AlertType getCurrentAlertType() {
        return currentAlertType;
    }

    public boolean isAckReceived() {
        return ackReceived;
    }

    public boolean isSameAlertTriggered() {
        return sameAlertTriggered;
    }

    public void acknowledgeDuoAlert() {
        // MonitoringActivity's recorded type, not this handler's fields, decides whether the
        // acknowledgement broadcast is sent.
        if (MonitoringActivity.getAlertType() == AlertType.kAlertTypeCheckin ||
                (MonitoringActivity.getAlertType() == AlertType.kAlertTypeSosFind )) {
            Intent intent = new Intent("ACTION_DUO_ACKNOWLWEDGEMENT_RECIEVED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void handleDuoAlert(AlertType alertType, boolean sameAlert) {
        // An already-handled type leaves every field unchanged and sends nothing.
        if(flowCallback.isAlertHandled(alertType)) {
            return;
        }

        // All fields are set before any screen starts, so a resume that follows reads the new
        // alert type and flag.
        broadcastDuoAlert(sameAlert);
        flowCallback.onAlertReceived(alertType);
        setActiveAlertType(alertType);
        setCurrentAlertType(alertType);
        setSameAlertTriggered(sameAlert);

        // Only an explicit BackgroundState picks the launcher path; a foreground or still-null
        // state starts the activity directly with acknowledge false.
        if (getAppState() == AppState.BackgroundState) {
            // app is in background: launch the alert screen through the launcher
            dispatchBackgroundAlert(alertType);
        } else {
            // current appState is in foreground
            startAlertActivity(alertType, sameAlert, false);
        }
    }

    public void setAckReceived(boolean ackReceived) {
        this.ackReceived = ackReceived;
    }

    public void setActiveAlertType(AlertType activeAlertType) {
        this.activeAlertType = activeAlertType;
    }

    public void setAppState(AppState appState) {
        // Writes the static field, so the app state changes for every instance.
        currentAppState = appState;
    }

    public void setCurrentAlertType(AlertType currentAlertType) {
        this.currentAlertType = currentAlertType;
    }

}
