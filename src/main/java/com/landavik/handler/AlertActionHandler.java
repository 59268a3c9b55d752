package com.landavik.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.activities.LonerActivity;
import com.landavik.activities.LonerActivity.AppState;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.PendingCountdownActivity;
import com.landavik.bluetooth.DuoFlowHandler;
import com.landavik.bluetooth.DuoMessageHandlerImpl;
import com.landavik.bluetooth.UartService;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.NetworkChangeReceiver;

import ble.connection.AlertFlowCallback;

import countdown.AlertCountdownTimer;
import countdown.AlertReporter;
import countdown.CountdownCallback;
import countdown.CountdownListener;

import app.alert.CallStateHandler;
import app.alert.CallStateListener;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.SoundManager;
import app.alert.VibrationManager;

import app.prefs.AppSettings;

/**
 * Central controller for handling all alert-related user actions and state management.
 *
 * <p>This class manages:
 * <ul>
 *   <li>Alert triggering and acknowledgment</li>
 *   <li>Countdown timers for pending alerts (fall detection, no motion)</li>
 *   <li>BLE communication with UART service</li>
 *   <li>Location updates during alerts</li>
 *   <li>Sound and vibration feedback</li>
 *   <li>Network state monitoring</li>
 *   <li>Phone call state handling</li>
 * </ul>
 *
 * <p>Implements {@link CallStateHandler} to mute and restore alerts around phone calls,
 * {@link NetworkChangeReceiver.NetworkListener} for network state changes,
 * and {@link CountdownCallback} for countdown timer events.
 */
public class AlertActionHandler extends DuoFlowHandler implements CallStateHandler, CountdownCallback, NetworkChangeReceiver.NetworkListener {
    // ========== Constants & Statics ==========

    /** Remaining countdown seconds */
    public static int countdownSeconds = 30;

    /** Listener for countdown updates */
    private static CountdownListener callback;

    /**
     * Kept for logging, receiver registration and local broadcasts; several methods still
     * null-check it before logging.
     */
    private Context context;
    private UartService uartService;
    private LonerLocationService locationService;
    private CallStateListener stateMonitor;
    private AlertReporter alertReporter;

    /** Countdown timer for pending fall / no-motion alerts */
    private AlertCountdownTimer countdownTimer = null;

    private Handler handler;
    /**
     * Must stay consistent with the value 30 used for countdownSeconds and the pending count sent
     * to the device: 30000 ms at 1000 ms per tick gives 30 ticks.
     */
    private long countdownTotalMillis = 30000; // Total timer duration in milliseconds
    private long countdownIntervalMillis = 1000; // Interval between each tick (1 second)
    private boolean phoneCallActive = false;
    private boolean alertsEnabled = false;
    private NetworkChangeReceiver connectivityReceiver;
    private Runnable timeoutRunnable;

    /**
     * Initializes the handler with required service bindings and listeners.
     */
    public AlertActionHandler(Context context, AlertFlowCallback callback) {
        super(context, callback);
        this.context = context;
        initialize();
    }

    // ========== State Management ==========

    /**
     * Initializes service bindings and registers state listeners.
     */
    private void initialize() {
        // Connect to UART service for BLE communication
        UartService.LocalBinder uartBinder = (UartService.LocalBinder) LonerApplication.getUartBinder();
        // The application-level binders must already be bound before this handler is built,
        // otherwise the cast or getService call fails.
        uartService = uartBinder.getService();

        // Connect to location service for GPS updates
        LonerLocationService.LocalBinder locationBinder = (LonerLocationService.LocalBinder) LonerApplication.getBoundServiceBinder();
        locationService = locationBinder.getService();

        // Listen for phone call state changes
        stateMonitor = new CallStateListener(this);
        stateMonitor.startListening();

        // Monitor network connectivity changes
        connectivityReceiver = new NetworkChangeReceiver(this);
        // Must be paired with unregisterReceiver in cleanupResources, or the receiver leaks with
        // the context.
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Read once here, so a later change to the audio setting does not affect this handler
        // instance.
        alertsEnabled = AppSettings.getInstance().isPhoneAlarmAudioEnabled();
    }

    /**
     * Stops alert tracking and resets the alert state.
     */
    private void resetAlertState() {
        ActivityLauncher.cancelAllNotifications();
        if (uartService != null) {
            uartService.suspendMotionDetection();
        }
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler = null;
        }
        if (locationService != null) {
            // Switches from active alert tracking back to the periodic publish timer that
            // restartLocationAndSchedule cancels.
            locationService.stopGpsTracking();
            locationService.startGpsPublishTimer();
        }
        setActiveAlertType(AlertType.kAlertTypeNone);
        setSameAlertTriggered(false);
        setAckReceived(true);
    }

    // ========== Alert Actions ==========

    /**
     * Escalates a pending fall / no-motion alert once the network is back and the countdown has ended.
     */
    private void checkAlertState() {
        // Only pending fall and no-motion alerts are escalated; every other type is left
        // untouched.
        switch (getActiveAlertType())
        {
            case kAlertTypeFallDetected:
            case kAlertTypeNoMotion:
            {
                startAlertVibration();
                // A non-null timer means the countdown is still running, so escalation waits for
                // onCountdownFinished instead.
                if(countdownTimer==null)
                {
                    if(getActiveAlertType()==AlertType.kAlertTypeFallDetected){
                        // Fall detection expired - send emergency alert
                        sendAlertToUart(AlertType.kAlertTypeFallDetetectedAlert);
                    }else{
                        // No motion detection expired - send emergency alert
                        sendAlertToUart(AlertType.kAlertTypeNoMotionAlert);
                    }
                    openAlertScreen();
                }
                break;
            }
        }
    }

    /**
     * Sends broadcast to cancel countdown activity.
     */
    private void sendCancelPendingBroadcast() {
        Intent broadcastIntent = new Intent("IF_CANCEL_PENDING_ALERT_WHILE_COUNTDOWN");
        broadcastIntent.putExtra("message", "This is my message!");
       LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Brings the monitoring screen forward and raises the escalated alert.
     */
    private void openAlertScreen() {
        if(MonitoringActivity.getInstance()!=null){
            broadcastActivityClass(MonitoringActivity.getInstance().getClass());
        }
        VibrationManager.stopVibration();
        if (getActiveAlertType() == AlertType.kAlertTypeFallDetected) {
            handleDuoAlert(AlertType.kAlertTypeFallDetetectedAlert, false);
        }
        else if(getActiveAlertType() == AlertType.kAlertTypeNoMotion) {
            handleDuoAlert(AlertType.kAlertTypeNoMotionAlert, false);
        }
    }

    /**
     * Dismisses a pending alert and resets all alert state.
     */
    private void dismissAlertAndReset() {
        if(MonitoringActivity.getInstance()!=null){
            broadcastActivityClass(MonitoringActivity.getInstance().getClass());
        }
        LonerActivity.setAppState(AppState.kApplicationStateNormal);
        ActivityLauncher.cancelAllNotifications();
        sendAcknowledge();
        if(getActiveAlertType()==AlertType.kAlertTypeNoMotion){
            if (uartService != null) {
                uartService.suspendMotionDetection(); // Turn off no-motion sensor
            }
        }

        MonitoringActivity.setAlertType(AlertType.kAlertTypeNone);
        sendCancelPendingBroadcast();
        stopAlertSound();
        resetAlert();
        VibrationManager.stopVibration();
        setCurrentAlertType(AlertType.kAlertTypeNone);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownSeconds = 30;
        }
        if (PendingCountdownActivity.getActiveInstance() != null) {
            PendingCountdownActivity.getActiveInstance().finish();
        }
    }

    /**
     * Handles alert sound playback based on alert type.
     */
    private void handleAlertSound(AlertType alertType) {
        switch (alertType) {
            // Immediate emergency alerts - play full siren
            case kAlertTypeEmerency:
            case kAlertTypeMissedCheckin:
            case kAlertTypeFallDetetectedAlert:
            case kAlertTypeNoMotionAlert:
                playEmergencyTone();
                break;

            // Pending alerts - alert tone and vibration
            case kAlertTypeFallDetected:
            case kAlertTypeNoMotion:
                playAlertTone();
                // This starts vibration unless a call is active, so pending alerts get both tone
                // and vibration.
                startAlertVibration();
                break;

            default:
                break;
        }
    }

    /**
     * Plays the pending-alert tone if phone alarm audio is enabled.
     */
    private void playAlertTone() {
        if (alertsEnabled) {
            SoundManager.playAlertSound();
        }
    }

    private void playEmergencyTone() {
        if(!phoneCallActive){
            if (alertsEnabled) {
                SoundManager.playAlertSound();
            }
        }
    }

    /**
     * Sends acknowledgment to the device and clears its motion state.
     */
    private void acknowledgeUart() {
        if (uartService != null) {
            uartService.raiseAlert(AlertType.kAlertTypeAcknowledge);
            uartService.clearMotionState();
        }
    }

    /**
     * Sends alert to UART devices.
     */
    private void sendAlertToUart(AlertType alertType) {
        if (uartService != null) {
            uartService.sendAlertToDevice(alertType);
        }
    }

    /**
     * Sends acknowledgment to UART devices.
     */
    private void sendAcknowledge() {
        sendAlertTypeToUart(AlertType.kAlertTypeAcknowledge);
    }

    /**
     * Raises the given alert type on the device.
     */
    private void sendAlertTypeToUart(AlertType alertType) {
        if (uartService != null) {
            uartService.raiseAlert(alertType);
        }
    }

    /**
     * Sets the listener for countdown updates.
     */
    public static void setCallback(CountdownListener listener) {
        callback = listener;
    }

    /**
     * Schedules a location update after the given number of seconds.
     */
    private void scheduleTimeout(long delaySeconds) {
        if (handler != null) {
            // Removes any pending update first so that only one location loop runs at a time.
            handler.removeCallbacks(timeoutRunnable);
            handler = null;
        }
        // Converts seconds to milliseconds; for example, 15 gives a 15000 ms delay, and 0 posts
        // the update right away.
        long timeOut = 1000 * delaySeconds;
        handler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                requestLocationUpdate();
            }
        };
        handler.postDelayed(timeoutRunnable, timeOut);
    }

    // ========== Helper Methods ==========

    private void restartLocationAndSchedule() {
        if (locationService != null) {
            locationService.cancelGpsPublishTimer(); // pause publish timer
            locationService.resumeLocationUpdates(); // restart service
        }
        // A zero delay sends the first location immediately, and requestLocationUpdate then
        // reschedules every 15 seconds until resetAlertState removes the callback.
        scheduleTimeout(0);
    }

    /**
     * Starts the pending-alert countdown.
     */
    private void startCountdown() {
        // Releases the device motion detector before the countdown begins, then sets the device
        // state for the pending phase.
        releaseUartMotionDetector();
        countdownSeconds = 30;
        if (uartService != null) {
            uartService.setDeviceAlertState(AlertType.kAlertTypeCheckin);
        }
        countdownTimer = new AlertCountdownTimer(countdownTotalMillis, countdownIntervalMillis, this);
        countdownTimer.start();
        playAlertTone();
        VibrationManager.startRepeatingVibration();
    }

   /**
     * Starts vibration unless a phone call is active.
     */
    private void startAlertVibration() {
        if(!phoneCallActive) {
            VibrationManager.startRepeatingVibration();
        }
    }

    /**
     * Requests location update and restarts timeout for next update.
     */
    private void requestLocationUpdate() {
        if (locationService != null) {
            locationService.sendBestLocationToServer();
        }
        scheduleTimeout(15);
    }

    /**
     * Releases the motion detector on the device.
     */
    private void releaseUartMotionDetector() {
        if (uartService != null) {
            uartService.releaseMotionDetector();
        }
    }

    /**
     * Stops the alert sound if phone alarm audio is enabled.
     */
    private void stopAlertSound() {
        if (alertsEnabled) {
            SoundManager.stopSound();
        }
    }

    /**
     * Handles acknowledgment of different alert types.
     */
    public void acknowledgeAlert() {
        AlertType alertInfo = getActiveAlertType();
        if(context!=null){
            LogFacade.logWithContext(context, "AlertActionHandler ::  acknowledgement for alert "+alertInfo.name());
        }
        // alertReporter must have been set through setAlertReporter before any acknowledgement or
        // alert, or this call fails.
        alertReporter.reportAcknowledged(alertInfo);

        LonerActivity.setAppState(AppState.kApplicationStateNormal);

        // The countdown is cancelled before the per-type handling so that a late tick or finish
        // cannot escalate an alert that was already acknowledged.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownSeconds = 30;
        }
        switch (alertInfo) {
            case kAlertTypeEmerency: {
                sendAlertToUart(AlertType.kAlertTypeAcknowledge);
                sendAcknowledge();
                resetAlertState();
                stopAlertSound();
                break;
            }
            case kAlertTypeSilent: {
                acknowledgeUart();
                resetAlertState();
                VibrationManager.stopVibration();
                break;
            }
            case kAlertTypeMissedCheckin: {
                sendAlertToUart(AlertType.kAlertTypeAcknowledge);
                stopAlertSound();
                resetAlertState();
                acknowledgeUart();
                break;
            }
            case kAlertTypeFallDetected: {
                dismissAlertAndReset();
                // The sent flag is cleared after the reset so another fall can raise a new pending
                // alert.
                DuoMessageHandlerImpl.fallAlertSent = false;
                break;
            }
            case kAlertTypeNoMotion: {
                dismissAlertAndReset();
                DuoMessageHandlerImpl.noMotionAlertSent = false;
                break;
            }
            case kAlertTypeFallDetetectedAlert:
            case kAlertTypeNoMotionAlert: {
                sendAlertToUart(AlertType.kAlertTypeAcknowledge);
                sendAcknowledge();
                if (alertInfo == AlertType.kAlertTypeFallDetetectedAlert) {
                    DuoMessageHandlerImpl.fallAlertSent = false;
                }else{
                    DuoMessageHandlerImpl.noMotionAlertSent = false;
                }
                resetAlertState();
                ActivityLauncher.cancelAllNotifications();
                stopAlertSound();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Re-checks a pending alert when the network is connected again.
     */
    @Override
    public void onNetworkResumed() {
        if(context!=null){
            LogFacade.logWithContext(context, "AlertActionHandler ::  checkAlertState on network connected "+getActiveAlertType().name());
        }
        checkAlertState();
    }


    /**
     * Handles a triggered alert based on its type.
     */
    public void handleAlertAction(AlertType alertType) {
        if(context!=null){
            LogFacade.logWithContext(context, "AlertActionHandler ::  alert action for "+alertType.name());
        }
        alertReporter.reportAlert(alertType);
        handleAlertSound(alertType);
        MonitoringActivity.setAlertType(alertType);

        // A new alert always cancels a running countdown and restores the 30-second start value;
        // fall and no-motion then start a fresh one.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownSeconds = 30;
        }
        switch (alertType) {
            // Emergency alert - no confirmation needed
            case kAlertTypeEmerency:
                sendAlertTypeToUart(AlertType.kAlertTypeEmerency);
                LonerActivity.setAppState(AppState.kApplicationStatePriorityAlert);
                restartLocationAndSchedule();
                break;

            // Silent alert - vibrate only
            case kAlertTypeSilent: {
                sendAlertTypeToUart(AlertType.kAlertTypeSilent);
                VibrationManager.startCountedVibration();
                restartLocationAndSchedule();
                break;
            }

            case kAlertTypeMissedCheckin: {
                sendAlertTypeToUart(AlertType.kAlertTypeMissedCheckin);
                restartLocationAndSchedule();
                break;
            }

            // UART-detected alerts that need confirmation
            case kAlertTypeFallDetected: {
                startCountdown();
                DuoMessageHandlerImpl.fallAlertSent = true;
                if (uartService != null) {
                    // The count 30 sent to the device must match countdownSeconds and
                    // countdownTotalMillis.
                    uartService.sendPendingAlertCount("/PENDING-COUNT",
                            AlertConstants.PENDING_COUNT,
                            String.valueOf(30),
                            "Fall Detected alert");
                }
                break;
            }
            case kAlertTypeNoMotion: {
                startCountdown();
                DuoMessageHandlerImpl.noMotionAlertSent = true;
                if (uartService != null) {
                    uartService.sendPendingAlertCount("/PENDING-COUNT",
                            AlertConstants.PENDING_COUNT,
                            String.valueOf(30),
                            "No Motion alert");
                }
                break;
            }
            case kAlertTypeFallDetetectedAlert:
            case kAlertTypeNoMotionAlert:
            {
                sendAlertTypeToUart(alertType);
                restartLocationAndSchedule();
                releaseUartMotionDetector();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resets the alert state to none.
     */
    public void resetAlert() {
        setActiveAlertType(AlertType.kAlertTypeNone);
        setSameAlertTriggered(false);
        setAckReceived(true);
        setCurrentAlertType(AlertType.kAlertTypeNone);
    }

    /**
     * Cleans up resources and unregisters receivers.
     */
    public void cleanupResources() {
        if (context != null && connectivityReceiver!=null) {
            LogFacade.logWithContext(context, "AlertActionHandler ::  doCleanResource");
            context.unregisterReceiver(connectivityReceiver);
        }
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        resetAlert();
    }

    // ========== CallStateHandler Implementation ==========

    /**
     * Mutes alert sound and vibration when a phone call starts.
     */
    @Override
    public void onPhoneCallInitiated() {
        if(context!=null){
            LogFacade.logWithContext(context, "AlertActionHandler ::  onPhoneCallInitiated");
        }
        phoneCallActive =true;
        stopAlertSound();
        VibrationManager.stopVibration();
    }

    /**
     * Sets the alert reporter.
     */
    public void setAlertReporter(AlertReporter reporter) {
        this.alertReporter = reporter;
    }

    /**
     * Called when the countdown ends: escalates the alert when online,
     * otherwise notifies the device.
     */
    @Override
    public void onCountdownFinished() {
        // Cleared first so that checkAlertState, which runs when the network returns, sees the
        // countdown as ended and can escalate.
        countdownTimer = null;

        CountdownListener listener = callback;
        if(listener != null) {
            listener.onCountdownUpdate(0);
        }
        stopAlertSound();
        // Without a network the alert is not escalated here; the device is shut down instead, and
        // escalation is left to onNetworkResumed through checkAlertState.
        if(!NetworkUtils.isNetworkConnected(context)){
            stopAlertSound();
            if(uartService!=null){
                uartService.shutDownDevice();
            }
        }else{
            openAlertScreen();
        }
    }

    /**
     * Updates countdown listener with current second value.
     */
    @Override
    public void onCountdownTick() {
        CountdownListener listener = callback;
        if(listener != null) {
            // The value is reported before it is decremented, so listeners see 30 down to 1, and
            // onCountdownFinished reports 0.
            listener.onCountdownUpdate(countdownSeconds);
        }
        countdownSeconds--;
    }

    /**
     * Broadcasts an intent containing information about the provided activity class.
     */
    public void broadcastActivityClass(Class activityClassInfo) {
        LonerApplication.setCurrentActivityClass(activityClassInfo);
        Intent intent = new Intent("custom-event-name");
       LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onNetworkDisconnected() {

        LogFacade.logWithContext(context, "AlertActionHandler ::  checkAlertState on network Disconnected "+getActiveAlertType().name());
    }

    /**
     * Restores alerts after call with current alert type.
     */
    @Override
    public void onPhoneCallEnded() {
        if(context!=null){
            LogFacade.logWithContext(context, "AlertActionHandler ::  onPhoneCallEnded");
        }
        phoneCallActive =false;
        // Replays the sound for the still-active alert type; if no alert is active, the default
        // branch does nothing.
        handleAlertSound(getActiveAlertType());
    }
}
