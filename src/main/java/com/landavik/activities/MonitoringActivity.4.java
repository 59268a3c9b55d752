package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import alert.AlarmController;
import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.VibrationManager;
import app.countdown.ConnectRequestManager;
import app.countdown.RetryCallback;
import app.network.ConnectionManager;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import monitor.MonitorCallback;
import service.ServiceCallback;
import service.ServiceEventListener;
import com.landavik.R;
import com.landavik.bluetooth.DuoFlowHandler;
import com.landavik.bluetooth.UartService;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.AppState;
import com.landavik.utils.AlertConstants.DeviceType;
import com.landavik.utils.AlertConstants.TimerMode;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.SliderUnlockWidget;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Main monitoring screen.
 */

@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale",
        "ClickableViewAccessibility"})
public class MonitoringActivity extends LonerActivity implements
        View.OnClickListener, SliderUnlockWidget.SliderListener, BleConnectionListener,
        AlertFlowCallback, Animation.AnimationListener, RetryCallback, CallStateHandler,
        MonitorCallback, ServiceEventListener, ServiceCallback {
    // One shared single-thread scheduler for every instance; used only to dismiss the acknowledge
    // dialog two seconds after it is shown, so those dismissals run off the UI thread in the order
    // they were scheduled.
    private final static ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor();
    private static UartService uartService = null;
    private static MonitoringActivity instance = null;
    static Drawable batteryDrawable;
    private static ImageView batteryImage;
    private static ImageView duoImage;
    private static ImageView duoIconImage;
    public Context context;
    public String checkinAck;
    /*Variables related to Checkin*/
    AlarmController alarmController;
    Timer checkinTimer;
    CheckinTimerTask checkinTimerTask;
    int checkinCount;
    boolean locationTracking;
    /*Variables related to wake lock*/
    private PowerManager.WakeLock wakeLock;
    ConnectionManager apiClient;
    private String lastMessage;
    /*Variable related to UI*/
    private Button actionButton;
    private LinearLayout powerPanel;
    private Button batteryButton;
    private Button bluetoothButton2;
    private LinearLayout batteryPanel;
    private SliderUnlockWidget slider;
    private LinearLayout bluetoothPanel;
    private Handler bluetoothHandler;
    private  boolean gpsCheckEnabled;
    private boolean alertSent = false;
    private long checkinIntervalSeconds;
    private BroadcastReceiver bluetoothReceiver;
    private LonerLocationService locationService;
    private long checkinIntervalMs = 2000;
    private boolean watchConnected = false;
    /*Dialog related to checkin*/
    private Dialog dialog;
    private Handler checkinHandler;
    boolean checkinAlert;
    private boolean checkinAlertDismissed;
    private boolean checkInPending;
    private Runnable countdownRunnable;
    private Runnable checkinExpiryTask;
    private HandlerThread handlerThread;
    private long remainingMillis;
    private boolean callOngoing;
    private Handler countdownHandler;
    private BroadcastReceiver bluetoothReceiver2;
    private BroadcastReceiver actionReceiver;
    IntentFilter intentFilter;
    boolean gpsEnabled;
    boolean accessDenied;
    long checkinMinutes; long checkInTimestamp;
    boolean checkInNeeded;
    // Static so other components can refresh the header icons without holding the activity; the
    // image views are static fields and must already be assigned, or this throws a
    // NullPointerException.
    public static void updateConnectionIcons(boolean connected) {

        if (connected) {

            duoImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_connected, null));
            duoIconImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_icon_connected, null));
            // Reuses the drawable last stored by setConnectedDuoDrawable; if none was stored yet,
            // batteryDrawable is null and the battery image is cleared.
            batteryImage.setImageDrawable(batteryDrawable);
        } else {
            duoIconImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_icon_searching, null));
            duoImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_not_connected, null));
            batteryImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_battery_not_connected, null));
        }
    }

    // Picks the battery tab image from the stored level, defaulting to 100 (full) when nothing is
    // stored.
    private void updateBatteryIcon() {
        int batteryLevel = PreferenceStore.getInt2(this,
                "sos_battery_level", 100);

        // The ranges overlap at 10: a level of exactly 10 matches this branch first and shows the
        // conserve image, not the low one. For example 15 gives conserve, 10 gives conserve, 9
        // gives low and 21 gives the completed image.
        if (batteryLevel >= 10 && batteryLevel <= 20) {
            batteryButton.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.battery_conserve, null));

        } else if (batteryLevel <= 10) {
            batteryButton.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.battery_low, null));

        } else {
            batteryButton.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.duo_battery_completed, null));
        }
    }
    // Opens the check-in prompt and arms the expiry task; if the user does not press OK before the
    // pending check-in timer runs out, the missed check-in flow starts.
    private void showCheckinDialog(String aCheckinFlag) {
        // Both counters are cleared before anything else so the timer display does not show the
        // previous interval while the prompt is open.
        checkinMinutes=0;
        checkInTimestamp=0;
        // Only one check-in dialog is kept; a prompt still showing is dismissed and replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        checkinAlert = true;
        alarmController.reset();
        // Cleared here so handleMissedCheckin will act once for this prompt; it sets the flag
        // again to stop a second run.
        checkinAlertDismissed = false;
        checkinCount++;
        setAlertType(AlertType.kAlertTypeCheckin);
        sendMonitorInterval(AlertType.kAlertTypeCheckin);
        if (uartService != null) {
            uartService.releaseMotionDetector();
        }

        LogFacade.logWithContext(this,
                "MonitoringActivity :: Sending check-in  to DUO");

        dialog = new Dialog(this, R.style.dialogTheme);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.transparency_colour)));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // A specific-time timer uses a layout that also offers turning monitoring off; every other
        // mode uses the plain prompt.
        if(getMonitorState() == TimerMode.TimerSpecficTime) {
            dialog.setContentView(R.layout.checkin_alert_and_turn_off);
        }
        else
        {
            dialog.setContentView(R.layout.checkin_alert_dialog_layout);
        }
        Button okButton = (Button) dialog.findViewById(R.id.customDialogOk);
        TextView txtTitle = (TextView) dialog
                .findViewById(R.id.customDialogTitle);
        TextView txtSubject = (TextView) dialog
                .findViewById(R.id.customDialogSubject);
        txtTitle.setTypeface(getSemiboldFont());
        txtSubject.setTypeface(getRegularFont());
        okButton.setTypeface(getRegularFont());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogFacade
                        .logWithContext(
                                MonitoringActivity.this,
                                "MonitoringActivity :: Sending check-in  to DUO");

                logAnalyticsEvent("checkin_completed","Checkin done by user");
                try {

                    // Read before restartMonitoring2 so the value reflects the timer state at the
                    // moment the user answered, deciding whether the extra message is sent below.
                    checkInNeeded=isTimerDue();
                    dialog.dismiss();
                    restartMonitoring2();

                    slider.setProgress(0);
                    slider.setThumbPosition(0);
                    ConnectRequestManager.sendStatus(MonitoringActivity.this, MonitoringActivity.this);
                    if(checkInNeeded) {
                        ConnectRequestManager.sendTextMessage(MonitoringActivity.this, MonitoringActivity.this, String.valueOf(getText(R.string.msg_check_in_require)));

                    }

                } catch (Exception e) {
                    LogFacade
                            .logWithContext(
                                    MonitoringActivity.this,
                                    "MonitoringActivity :: requestUserCheckIn : Exception"
                                            + e.toString());
                }
            }

        });

        // Showing a dialog on a finishing activity fails, so the prompt is only shown while the
        // activity is alive and not already showing it.
        if (dialog != null && !MonitoringActivity.this.isFinishing()
                && !dialog.isShowing()) {
            dialog.show();


            // A generic alert dialog left open would sit over the check-in prompt, so it is closed
            // once the prompt is visible.
            if (AndroidUtility.alertDialog != null && AndroidUtility.alertDialog.isShowing()) {
                try {
                    AndroidUtility.alertDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    LogFacade.logWithContext(this, "MonitoringActivity :: requestUserCheckIn :: iIllegalArgumentException : " + e);

                }

            }
        }
        slider.setProgress(0);
        slider.setThumbPosition(0);

         // When the app is in the background the screen is brought to the front so the user can
         // see the prompt; the launcher call differs by timer mode.
         if(getMonitorState() == TimerMode.TimerSpecficTime) {
            if (DuoFlowHandler.getAppState() == AppState.BackgroundState) {
                ActivityLauncher.bringToFrontForTimer(this, MonitoringActivity.this.getClass());
            }
        }
        else {
            if (DuoFlowHandler.getAppState() == AppState.BackgroundState) {
                ActivityLauncher.bringToFront(this, MonitoringActivity.this.getClass());
            }
        }
        // During a phone call there is no vibration or alarm, and further down the expiry task is
        // not armed and the alert type goes back to none, so a call never turns into a missed
        // check-in.
        if (!callOngoing){
            VibrationManager.startRepeatingVibration();
            startAlarmIfEnabled();
        }

        // The setting is in seconds; multiplied by 1000 for postDelayed. For example a value of 30
        // gives 30000 ms.
        long pendingCheckinTimerValue = AppSettings.getInstance()
                .getPendingCheckinTimerValue() * 1000L;

        // Any older expiry task and message are dropped before a new handler is made, so only the
        // latest prompt can expire.
        if (checkinHandler != null) {
            checkinHandler.removeCallbacks(checkinExpiryTask);
            checkinHandler.removeCallbacksAndMessages(null);
        }
        // Runs on the background handler thread, which must be started before this point or
        // getLooper returns null.
        checkinHandler = new Handler(handlerThread.getLooper());
        // Runs on the handler thread, not the UI thread. It dismisses the prompt and, if an
        // instance still exists, moves to the missed check-in flow.
        checkinExpiryTask = new Runnable() {
            @Override
            public void run() {

                if(dialog!=null)
                    dialog.dismiss();

                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
                dialog = null;
                LogFacade
                        .logWithContext(
                                MonitoringActivity.this,
                                "MonitoringActivity :: Check-in dialog 30 secs expired...Moving to missed check-in scenario");
                if (instance != null) {
                    handleMissedCheckin();
                }
            }
        };
        if (!callOngoing)
            checkinHandler.postDelayed(checkinExpiryTask,
                pendingCheckinTimerValue);
        else
            setAlertType(AlertType.kAlertTypeNone);
    }

    private static void setConnectedDuoDrawable(Drawable drawabale) {
        batteryDrawable = drawabale;
        batteryImage.setImageDrawable(drawabale);
        duoImage.setImageDrawable(ResourcesCompat.getDrawable(
                LonerApplication.getAppContext().getResources(),
                R.drawable.duo_connected, null));
    }
    // Re-arms the existing expiry task with the full pending duration; this does nothing unless
    // showCheckinDialog has already built the task and handler.
    private void restartCheckinTimer() {
        long duration = AppSettings.getInstance()
                .getPendingCheckinTimerValue() * 1000L;

        if (checkinExpiryTask != null && checkinHandler != null) {
            checkinHandler.postDelayed(checkinExpiryTask, duration);
            sendAlertInterval(AlertType.kAlertTypeCheckin);
        }
    }

    private void updateTabButtons() {
        Button powerButton = (Button) findViewById(R.id.tabBtnPower);
        /* power panel */

        powerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.start_monitoring_completed, null));

        // While the device reports an active alert, the tabs show completed images; a DUO BLE
        // device always shows the full battery image and other devices use the stored level.
        if (uartService != null && uartService.hasActiveAlert()) {

            if (DuoConnectionHandler.getDeviceType() == DeviceType.kDueBleDevice) {
                batteryButton.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_battery_completed, null));
            } else {
                updateBatteryIcon();
            }

            bluetoothButton2.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.duo_bluetooth_completed, null));
        }  else {
            // The inactive Bluetooth image is set only when no Bluetooth handler exists; otherwise
            // the current image is left as it is.
            if (bluetoothHandler == null)
                bluetoothButton2.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_bluetooth_inactive, null));

            batteryButton.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.duo_battery_inactive, null));
        }
    }


    // Guarded by checkinAlertDismissed so it runs once per prompt even if both the expiry task and
    // another path call it.
    private void handleMissedCheckin() {
        if (!checkinAlertDismissed) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            checkinAlertDismissed = true;
            ActivityLauncher.clearPendingLaunch();
            ActivityLauncher.clearPendingNotification();
            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }

            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                // This clears checkinHandler, not countdownHandler, so other queued countdown
                // messages stay on countdownHandler.
                checkinHandler.removeCallbacksAndMessages(null);
            }
            // When GPS speed is above the cutoff, the check-in counts as acknowledged and no
            // missed check-in alert is raised.
            boolean checkinChecked = checkInViaGpsSpeed(AlertKind.MissCheckin);

            if (!checkinChecked) {
                cancelTimers();
                VibrationManager.finishVibration();

                handleAlert(AlertType.kAlertTypeMissedCheckin);
            }
            // Cleared whether or not the alert was raised.
            checkInPending = false;
        }
    }


    // Only acts while the prompt is showing; it stops the expiry but leaves the dialog on screen.
    private void cancelCheckinDialog() {

        if (dialog != null && dialog.isShowing()) {
            setAlertType(AlertType.kAlertTypeNone);

            if (checkinHandler != null && checkinExpiryTask != null)
                checkinHandler.removeCallbacks(checkinExpiryTask);
        }
    }

 // Restores a full interval. For example 900 seconds gives 900000 ms and 15 minutes. Resetting the
 // timestamp to 0 restarts the next deadline.
 private void resetTimerState() {

        remainingMillis = checkinIntervalSeconds * 1000L;
        checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
     checkInTimestamp =  0;
        checkinAck = "true";
    }
    // True while any of the four alert screens still has an instance.
    private  boolean isAlertActivityShowing() {
        return AlertStateActivity.getInstance() != null
                || SilentAlertActivity.getCurrent() != null
                || MissedCheckinActivity.getActiveInstance() != null
                || EmergencyAlertActivity.getInstance() != null;
    }

    private void updateTabState() {

        if (batteryPanel.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.GONE);

            if (uartService != null && uartService.hasActiveAlert()) {

                if (DuoConnectionHandler.getDeviceType() == DeviceType.kDueBleDevice) {
                    batteryButton
                            .setBackground(ResourcesCompat.getDrawable(
                                    getResources(),
                                    R.drawable.duo_battery_completed_active,
                                    null));
                } else {
                    updateBatteryStatus();
                }
            } else {

                batteryButton.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_battery_active, null));
            }
        } else if (bluetoothPanel.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.GONE);


            if (uartService != null && uartService.hasActiveAlert()) {
                bluetoothButton2.setBackground(ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.duo_bluetooth_completed_active, null));
            }  else {
                bluetoothButton2.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_bluetooth_active, null));
            }
        } else if (powerPanel.getVisibility() == View.VISIBLE) {
            Button powerButton = (Button) findViewById(R.id.tabBtnPower);
            powerButton
                    .setBackground(ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.start_monitoring_completed_active,
                            null));
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    // An emergency alert that has already been acknowledged no longer counts as active, even if
    // its screen still exists.
    private boolean isSilentOrEmergencyAlertActive() {
        boolean flag = SilentAlertActivity.getCurrent() != null
                || EmergencyAlertActivity.getInstance() != null;
        if (EmergencyAlertActivity.getInstance() != null
                && EmergencyAlertActivity.getInstance().acknowledged) {

            flag = false;
        }
        return flag;
    }


    // Sends a last location while the network is up, then stops tracking and the foreground
    // service before returning result code 1000 with flags describing why.
    private void returnToStartupScreen2() {

        LogFacade.logWithContext(this, "MonitoringActivity :: returnToStartupScreen() method");
        VibrationManager.restartVibration();
        if (NetworkUtils.isNetworkAvailable(this)) {
            AndroidUtility.logMessage("Location for LOGOFF");
            if (locationService != null) {
                locationService.sendBestLocationToServer();
            }
        }
        stopLocationMonitor();
        locationTracking = true;
        stopForegroundService();



        Intent intent = new Intent();
        boolean logoff = true;

        // More than one flag can be set together; the caller reads them from the result intent.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            intent.putExtra("isNetworkOff", true);
        }

        if (!AndroidUtility.isLocationEnabled(this)) {
            ActivityLauncher.openActivity(LonerApplication.getAppContext(),StartupActivity.class);
            intent.putExtra("isLocationTurnedOff", true);
        }

        // On denied access the log_off flag is left out, so the caller can tell a forced exit
        // apart from a normal logoff.
        if (accessDenied) {
            intent.putExtra("access_denied", true);
            logoff = false;
        }


        if (logoff) {
            intent.putExtra("log_off", true);
        }

        LogFacade
                .logWithContext(
                        this,
                        "MonitoringActivity :: returnToStartupScreen() Phone battery level at log off:: "
                                + String.valueOf(Math.round(AndroidUtility
                                .getBatteryLevel(LonerApplication
                                        .getAppContext()))));

        setResult(1000, intent);
        finish();

    }

    // Returns true only when GPS checking is enabled, a location service exists, and its current
    // speed is strictly above the cutoff speed; in that case the alert is acknowledged on the
    // user's behalf.
    private boolean checkInViaGpsSpeed(AlertKind kind) {
        boolean checkinChecked = false;
        if (gpsCheckEnabled) {
            if (locationService != null) {
                LogFacade.logWithContext(this,
                        "MonitoringActivity :: check for gps speed.");
                AndroidUtility.logMessage("Comparing location for speed ");
                // The cutoff and the current speed are compared in km/h; a speed equal to the
                // cutoff does not count.
                if (AppSettings.getInstance().getCutoffSpeed() < locationService
                        .getCurrentSpeedKmh()) // currentSpeed > speedLimit then
                {

                    checkinChecked = true;

                }
            }
        }

        if (checkinChecked) {

            logAnalyticsEvent("check-in_via_gps", "Checkin performed via gps checkin");

            try {

                sendAlertType(AlertType.kAlertTypeAcknowledge);

                if (uartService != null)
                    uartService.clearMotionState();

                if (kind == AlertKind.checkInAlert) {
                    // Only a scheduled check-in raises the count here; a missed check-in sends the
                    // same message without counting.
                    checkinCount++;
                    LogFacade
                            .logWithContext(
                                    this,
                                    "MonitoringActivity :: checkIfCheckInViaGPSSpeed.. check-in vis gps");

                    ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_drive_check_in_require)));
                } else if (kind == AlertKind.MissCheckin) {
                    LogFacade
                            .logWithContext(
                                    this,
                                    "MonitoringActivity :: checkIfCheckInViaGPSSpeed.. check-in vis gps");

                    ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_drive_check_in_require)));
                } else if (kind == AlertKind.FallDetectionAlert) {
                    LogFacade
                            .logWithContext(
                                    this,
                                    "MonitoringActivity :: checkIfCheckInViaGPSSpeed.. fall detection alert acknowledge vis gps");

                    ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.fall_detection_using_gps)));

                } else if (kind == AlertKind.NoMotionAlert) {
                    LogFacade
                            .logWithContext(
                                    this,
                                    "MonitoringActivity :: checkIfCheckInViaGPSSpeed.. no motion detection alert acknowledge vis gps");

                    ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.no_motion_acknowledged_using_gps)));

                }
                showAcknowledgeDialog(
                        AckCause.kacknowledgementCauseGpsMotion, kind);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        return checkinChecked;
    }

    // Shows a short acknowledgement that closes itself after two seconds, then resets the check-in
    // state for the kind of alert that was acknowledged.
    private void showAcknowledgeDialog(
            final AckCause cause, final AlertKind kind) {
        final Dialog ackDialog = new Dialog(MonitoringActivity.this,
                R.style.dialogTheme);
        ackDialog.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(
                                R.color.transparency_colour)));
        ackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ackDialog.setCancelable(false);
        ackDialog.setContentView(R.layout.alert_dialog_layout);

        LinearLayout option = (LinearLayout) ackDialog
                .findViewById(R.id.actionOption);
        if (kind == AlertKind.checkInAlert) {
            ((TextView) ackDialog.findViewById(R.id.customDialogTitle))
                    .setText(AndroidUtility
                            .getStringResource(
                                    R.string.check_in_acknowledged_gps,
                                    MonitoringActivity.this));
        } else if (kind == AlertKind.FallDetectionAlert) {
            ((TextView) ackDialog.findViewById(R.id.customDialogTitle))
                    .setText(AndroidUtility.getStringResource(
                            R.string.fall_acknowledged, MonitoringActivity.this));
        } else if (kind == AlertKind.NoMotionAlert) {
            ((TextView) ackDialog.findViewById(R.id.customDialogTitle))
                    .setText(AndroidUtility.getStringResource(
                            R.string.no_motion_acknowledged,
                            MonitoringActivity.this));
        }
        ((TextView) ackDialog.findViewById(R.id.customDialogTitle))
                .setTypeface(getSemiboldFont());
        ((TextView) ackDialog.findViewById(R.id.customDialogSubject))
                .setTypeface(getRegularFont());

        // The action buttons are hidden because this dialog is informational and closes by itself.
        option.setVisibility(View.GONE);
        switch (cause) {
            case kacknowledgementCauseGpsMotion:
                ConnectRequestManager.sendNotificationType(this, this, AndroidUtility
                        .getStringResource(
                                R.string.alarm_acknowledged_gps_motion,
                                MonitoringActivity.this));
                if (locationService != null){
                    locationService.sendBestLocationToServer();
                    locationService.stopGpsTracking();
                }
                ((TextView) ackDialog.findViewById(R.id.customDialogSubject))
                        .setText(AndroidUtility.getStringResource(
                                R.string.via_gps_location,
                                context));

                break;
            default:
                break;
        }

        ackDialog.show();

        Runnable progressRunnable = new Runnable() {


            @Override
            public void run() {
                // The alert type is cleared only once the dialog closes, and only for fall and
                // no-motion alerts; check-in kinds are reset below instead.
                if (kind == AlertKind.FallDetectionAlert
                        || kind == AlertKind.NoMotionAlert) {
                    MonitoringActivity.setAlertType(AlertType.kAlertTypeNone);
                    sendAlertType(AlertType.kAlertTypeAcknowledge);
                }
                ackDialog.dismiss();
            }
        };
        // Dismissed from the scheduler thread, not the UI thread.
        scheduler.schedule(progressRunnable, 2, TimeUnit.SECONDS);

        if(kind == AlertKind.checkInAlert){
            checkinAlertDismissed = true;
            checkinAck =  "true";
            remainingMillis = checkinIntervalSeconds * 1000L;
            checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
            checkinAlertDismissed = true;
            checkInTimestamp =  0;
            updateTimerDisplay();
            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }
            }

        // A missed check-in acknowledged via GPS starts the next interval right away instead of
        // raising an alert; the display update runs on the UI thread because this can be reached
        // from the handler thread.
        if(kind == AlertKind.MissCheckin){
            checkinAck =  "true";
                    remainingMillis = checkinIntervalSeconds * 1000L;
                checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
                    checkinAlertDismissed = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    checkInTimestamp = 0;
                    updateTimerDisplay();
                }
            });

            VibrationManager.finishVibration();
            scheduleNextCheckin();
            if (checkinHandler != null) {

                checkinHandler.removeCallbacks(checkinExpiryTask);
            }
        }
    }
    /**
     * Kinds of alerts that can be acknowledged via GPS speed.
     */
    private enum AlertKind {
        /** Indicates a scheduled check-in alert. */
        checkInAlert,
        /** Indicates a fall detection alert. */
        FallDetectionAlert,
        /** Indicates a no motion alert. */
        NoMotionAlert,
        /** Indicates a missed check-in alert. */
        MissCheckin
    }

    /**
     * Represents the reasons for acknowledging an alert.
     */
    private enum AckCause {
        /** Indicates that the alert acknowledgment was based on GPS speed and movement. */
        kacknowledgementCauseGpsMotion
    }
}
