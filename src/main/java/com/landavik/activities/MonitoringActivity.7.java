package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.landavik.FibaseNetworkConnection.RegisterParam;
import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.SliderUnlockWidget;

import app.alert.AlarmController;
import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.DeviceInfo;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.TimerConfig;
import app.alert.VibrationManager;
import app.callbacks.ProgressListener;
import app.callbacks.RegistrationListener;
import app.callbacks.TimeoutListener;
import app.countdown.ConnectRequestManager;
import app.countdown.RetryCallback;
import com.landavik.utils.NetworkListener;
import app.logging.LogFiles;
import app.network.ConnectionManager;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility"})
public class MonitoringActivity extends LonerActivity
        implements View.OnClickListener, SliderUnlockWidget.SliderListener, BleConnectionListener,
        AlertFlowCallback, Animation.AnimationListener, RetryCallback, CallStateHandler, NetworkListener,
        ProgressListener, TimeoutListener {
    private static ImageView watchIcon;
    private static ImageView networkStatusIcon;
    private static UartService uartService = null;
    private static String timerText = "00:00:00";
    private Runnable countdownRunnable;
    private boolean checkinActive;
    private Button checkInButton;
    public Context context;
    private Button cancelButton;
    private long checkinTime;
    private boolean fDeviceOff;
    private boolean gpsCheckEnabled;
    private AlertActionHandler alertHandler;
    private BroadcastReceiver alertReceiver;
    private BroadcastReceiver actionReceiver;
    boolean isAlertShown;
    private int alertCounter;
    Timer checkinTimer;
    Handler handler;
    Timer countdownTimer;
    private Dialog alertDialog;
    CountdownTask countdownTask;
    private int countdownSeconds;
    RelativeLayout countdownLayout;
    TextView silentCountdownText;
    private long lastCheckinTime;
    private Handler bluetoothHandler;
    private Button bluetoothButton2;
    private LonerLocationService locationService;
    ConnectionManager apiClient;
    private SliderUnlockWidget slider;
    private boolean checkInPending;
    private Handler checkinHandler;
    private Handler countdownHandler;
    private Runnable checkinExpiryTask;
    private boolean alertSent = false;
    private long delayMillis = 2000L;
    private boolean watchConnected = false;
    private Dialog dialog;
    public String checkinAck;
    private boolean connectedToNetwork;
    private boolean checkInRequired;
    private String fduAddress;
    private PowerManager.WakeLock wakeLock;
    private boolean isAlertCheckin;
    private boolean callOngoing;
    long checkInTimestamp;
    int currentAlertIndex;
    int checkinCount;
    AlarmController alarmController;
    private BroadcastReceiver cancelEmergencyReceiver;
    private BroadcastReceiver cancelCheckinReceiver;
    private BroadcastReceiver checkinInfoReceiver;
    private Runnable bluetoothRunnable;

    private enum AlertKind {
        checkInAlert,
        FallDetectionAlert,
        NoMotionAlert,
        MissCheckin
    }

    @Override
    public void onBatteryMessageReceived(int i) {
        updateBatteryIcon(i);
        // Duo devices only update their tab text. The SOS button path stores the level and checks
        // the low-battery threshold.
        if (DuoConnectionHandler.getDeviceType()
                == AlertConstants.DeviceType.kDueBleDevice) {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails))
                    .setText(getResources().getString(R.string.loner_duo_battery) + " " + i + "%");
            LogFacade.logWithContext(this, "MonitoringActivity :: Monitoring :: onBatteryMessageReceived : Duo batteryPercent = " + i);
        } else {
            // With no stored threshold the value is 0, so the dialog only shows for a reported
            // level of 0.
            int batteryLevelThreshold = PreferenceStore.getInt(this, "low_battery_alarm_level", 0);
            PreferenceStore.putInt(this, "sos_battery_level", i);
            showSosBatteryLevel();
            // The low-battery dialog shows only while the "vbttnBatteryStatus" flag is true.
            // Clearing it just after stops the dialog from showing again on every later report at
            // or under the threshold.
            if (i <= batteryLevelThreshold && PreferenceStore.getBoolean(this, "vbttnBatteryStatus", false)) {
                showBatteryLowDialog("" + i + getText(R.string.vbttn_status));
                PreferenceStore.putBoolean(this, "vbttnBatteryStatus", false);
                LogFacade.logWithContext(this, "MonitoringActivity :: Monitoring :: onBatteryMessageReceived : SOSBTTN batteryPercent = " + i);
            }
            // Compares the remembered level with the value just stored, so the change handler runs
            // only when the reported percent differs from the last one handled. The index is then
            // set to the new level so a repeated report of the same percent is ignored.
            if (currentAlertIndex != PreferenceStore.getInt(this, "sos_battery_level", 0)) {
                onSosBatteryLevelChanged();
                currentAlertIndex = i;
                LogFacade.logWithContext(this, "MonitoringActivity :: Monitoring :: onBatteryMessageReceived : SOSBTTN batteryPercent = " + i);
            }
        }
    }

    void startBluetoothPolling() {
        // A non-null handler marks polling as running, so a second progress report does not start
        // the runnable again. updateBluetoothButton sets it back to null to allow a restart.
        if (bluetoothHandler == null) {
            bluetoothHandler = new Handler(Looper.getMainLooper());
            // Run runnable immediately
            bluetoothRunnable.run();
        }
    }

    // Check-in is due unless a timer is running that has used up its check-ins or is set to a specific time
    public boolean isTimerCheckinDue() {
        // Check-in is due when no timer runs, or when the used count has not reached the limit of
        // the timer type: 0 for Never, 1 for Once, 2 for Twise. A specific-time timer never counts
        // as due while running.
        return !TimerConfig.getInstance().isTimerRunning()
                || (checkinCount != 1 || getTimerType() != AlertConstants.TimerType.kTimerTypeOnce)
                && (checkinCount != 0 || getTimerType() != AlertConstants.TimerType.kTimerTypeNever)
                && (checkinCount != 2 || getTimerType() != AlertConstants.TimerType.kTimerTypeTwise)
                && getTimerMode() != AlertConstants.TimerMode.TimerSpecficTime;
    }

    public boolean isCheckinAllowed() {
        if (isTimerCheckinDue()) {
            return true;
        }
        return false;
    }

    @Override
    public void onSliderUnlocked(SliderUnlockWidget widget) {
        // The slider is set back to zero first, so it is ready again whether or not an alert
        // starts.
        slider.setProgress(0);
        ActivityLauncher.clearNotifications();
        if(!NetworkUtils.isNetworkAvailable(MonitoringActivity.this)){
            showNetworkLostDialog();
        }else if (SilentAlertActivity.getCurrent() == null &&
                alertSent != true && (dialog==null) &&
                (MonitoringActivity.getAlertType() != AlertConstants.AlertType.kAlertTypeEmerency &&
                        MonitoringActivity.getAlertType() != AlertConstants.AlertType.kAlertTypeSilent)) {
            prepareForAlert();
            // The cancel receiver is registered before the countdown screen opens, so a cancel
            // sent during the countdown is caught.
            LocalBroadcastManager.getInstance(MonitoringActivity.this).registerReceiver(cancelEmergencyReceiver,
                    new IntentFilter("CANCEL_EMERGENCY_ALERT_WHILE_COUNTDOWN"));
            ConnectRequestManager.sendPotentialEmergency(MonitoringActivity.this, MonitoringActivity.this);
            AndroidUtility.requestLocation("Location for POENTIAL EMERGENCY");
            LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Navigating to emergency countdown");
            LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Sending potential emergency web service");
            startActivity(new Intent(MonitoringActivity.this,
                    EmergencyCountdownActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onWatchManualCheckin(String str) {
        LogFacade.logWithContext(this, "MonitoringActivity :: Manual check-in by Android Watch");
        // Empty watch data means no location came with it, so a plain check-in and a message are
        // sent in place of the location variant.
        if (str.equals(AlertConstants.EMPTY_WATCH_DATA)) {
            ConnectRequestManager.sendCheckinMessage(this, this, String.valueOf(getText(R.string.msg_check_in_require)));
            ConnectRequestManager.sendCheckin(this, this);
        } else {
            ConnectRequestManager.sendCheckinWithLocation(this, this, str);
        }
    }

    public void resetCheckinTimer() {
        LogFacade.logWithContext(this, "MonitoringActivity :: manual check in Timer reset");
        // Unregistering first keeps a late cancel broadcast from acting on the timer that is about
        // to restart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelCheckinReceiver);
        alertSent = false;
        countdownHandler.removeCallbacks(countdownRunnable);
        resetTimerState();
        // Location updates are stopped only when a check-in was still pending, since that is when
        // they were asked for.
        if (checkInPending) {
            checkInPending = false;
            if (locationService != null) {
                locationService.stopLocationUpdates();
            }
        }
        checkInRequired = false;
        checkInTimestamp = 0;
        startMonitoring2();
        LogFacade.logWithContext(this, "MonitoringActivity ::cancelCheckinBroadcastReceiver : resetting countdown timer");
    }

    @Override
    public void onError(int i, String str, String str2, String str3) throws JSONException {
        JSONObject jsonObject;

        // An "SSL ERROR" string is not JSON, so it is handled before parsing. Any other string
        // must be JSON with an "error" key, or a JSONException is thrown to the caller.
        if(str.equalsIgnoreCase("SSL ERROR")){
            AndroidUtility.showAlertDialog(this,
                    AndroidUtility.getLocalizedString(R.string.
                            error, context),
                    AndroidUtility.getLocalizedString(R.string.
                            ssl_error, this),null,false);
        } else {
            jsonObject = new JSONObject(str);
            if (jsonObject.getString("error").equalsIgnoreCase("access_denied")) {
                Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    void updateBluetoothButton(boolean flag) {
        // Only acts while polling is active. If the handler is already null, the button background
        // stays as it is.
        if(bluetoothHandler!=null) {
            bluetoothHandler.removeCallbacks(bluetoothRunnable);
            bluetoothHandler = null;
            if (flag) {
                bluetoothButton2.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_completed, null));
            } else {
                bluetoothButton2.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_inactive, null));
            }
        }
    }

    @Override
    public void onWatchAlertCheckin(String str) {
        isAlertCheckin = true;
        LogFacade.logWithContext(this, "MonitoringActivity :: Alert check-in by Android Watch");
        if (str.equals(AlertConstants.EMPTY_WATCH_DATA)) {
            ConnectRequestManager.sendAlertCheckin(this, this);
        } else {
            ConnectRequestManager.sendAlertCheckinWithLocation(this, this, str);
        }
    }

    public void restartMonitoring() {
        cancelShutdown();
        prepareForAlert();
    }

    public void sendTimerOff() {
        UartService service = uartService;
        if (service != null) {
            service.sendMessage("/TIMER", "false");
        }
    }

    @Override
    public void onPowerSaveModeDetected() {
        ActivityLauncher.bringToFront(this, MonitoringActivity.class);
        if (!DialogHelper.isShowing()) {
            ActivityLauncher.bringToFront(this, MonitoringActivity.class);
            DialogHelper.showDialog(this, this, AndroidUtility.getLocalizedString(R.string.power_save_mode_title, this),
                    AndroidUtility.getLocalizedString(R.string.power_save_mode_subject, this),
                    AndroidUtility.getLocalizedString(R.string.ok_text, this), null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                        }
                        @Override
                        public void onNegativeClick() {
                        }
                    });
        }
    }

    public void navigateToMissedCheckin() {
        LogFacade.logWithContext(this, "MonitoringActivity ::Navigating to missed check-in");
        if (locationService != null) {
            locationService.stopLocationUpdates();
        }
        VibrationManager.stopVibration();
        LocalBroadcastManager.getInstance(this).registerReceiver(checkinInfoReceiver,
                new IntentFilter("IF_CHECKIN_INFO"));
    }

    public void restartAlertState() {
        cancelShutdown();
        navigateToSilentScreen();
    }

    @Override
    public void onSosConnectionFail() {
        if(NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
            LogFacade.logWithContext(this, "MonitoringActivity :: onSosConnectionFail() :: Unable to connect SOS Button.");
            ActivityLauncher.moveTaskToFront(this, this.getClass());
            AndroidUtility.showMessageDialog(this,
                    AndroidUtility.getLocalizedString(R.string.
                            error, this.getApplicationContext()),
                    AndroidUtility.getLocalizedString(R.string.
                            sos_connection_fail_notification, this.context),
                    AndroidUtility.getLocalizedString(R.string.
                            okay, this.getApplicationContext()), false);
        }
    }


    @Override
    public void onPhoneCallInitiated() {

        callOngoing = true;
        LogFacade.logWithContext(this, "MonitoringActivity ::onPhoneCallInitiated");
        stopAlarmIfEnabled();
        VibrationManager.stopVibration();
        pauseMonitoringForCall();
    }

    public void triggerEmergencyAlert() {
        alertHandler.setSourceActivity(getClass());
        onAlertTriggered(AlertConstants.AlertType.kAlertTypeEmerency);
    }

    public void acquireWakeLock() {
        if(checkinActive) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is only made while a check-in is active. If the system gives no
            // PowerManager, the acquire call throws on null.
            wakeLock = (powerManager != null ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My wakelook") : null);
            wakeLock.acquire();
        }
    }

    public void triggerSilentAlert() {
        onAlertTriggered(AlertConstants.AlertType.kAlertTypeSilent);
    }

    public void releaseWakeLock() {
        // Release only a held lock, since releasing one that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onDuoConnectionProgress(boolean z) {
        if (z) {
            startBluetoothPolling();
        } else {
            updateBluetoothButton(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onAlertStatusRequested(AlertConstants.AlertType alertType) {
        if (NetworkUtils.isNetworkAvailable(this)
                && alertHandler.getAlertType() != AlertConstants.AlertType.kAlertTypeNone) {
            ConnectRequestManager.sendAlertStatus(this, this);
        }
    }

    @Override
    public void sendAlertRequest(AlertConstants.AlertType alertType) {
        switch (alertType) {
            case kAlertTypeEmerency:
                ConnectRequestManager.sendEmergencyAlert(this, this);
                break;
            case kAlertTypeSilent:
                ConnectRequestManager.sendSilentAlert(this, this);
                break;
            case kAlertTypeMissedCheckin:
                ConnectRequestManager.sendMissedCheckin(this, this);
                break;
            case kAlertTypeFallDetected:
                ConnectRequestManager.sendFallDetected(this, this);
                break;
            case kAlertTypeNoMotion:
                ConnectRequestManager.sendNoMotion(this, this);
                break;
            case kAlertTypeFallDetetectedAlert:
                ConnectRequestManager.sendFallDetectedAlert(this, this);
                break;
            case kAlertTypeNoMotionAlert:
                ConnectRequestManager.sendNoMotionAlert(this, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void doCleanup(boolean finish) {
        printLog(">>>>> Monitoring activity :: cleanup <<<<<<");
        LogFacade.logWithContext(this, "MonitoringActivity :: doCleanup() method");
        super.doCleanup(finish);
        // The static field is copied into a local so the null check and the call use the same
        // reference.
        UartService service = uartService;
        if (service != null) {
            service.disconnect();
        }
        closeMonitoringScreens();
        releaseResources();
        // Called last so a running Bluetooth poll is stopped and the button shows inactive after
        // cleanup.
        updateBluetoothButton(false);
    }

    public void closeAllScreens() {
        // Each open flow screen is cleaned up without finishing this activity. Screens that are
        // not open are skipped.
        if (PendingCountdownActivity.getCurrent() != null) {
            PendingCountdownActivity.getCurrent().doCleanup(false);
        }
        if (AlertCheckinActivity.getCurrent() != null) {
            AlertCheckinActivity.getCurrent().doCleanup(false);
        }
        if (CheckinActivity.getCurrent() != null) {
            CheckinActivity.getCurrent().doCleanup(false);
        }
        if (SetRepeatActivity.getCurrent() != null) {
            SetRepeatActivity.getCurrent().doCleanup(false);
        }
        if (SetTimerActivity.getCurrent() != null) {
            SetTimerActivity.getCurrent().doCleanup(false);
        }
        if (AlertStateActivity.getCurrent() != null) {
            AlertStateActivity.getCurrent().doCleanup(false);
        }
        if (EmergencyAlertActivity.getCurrent() != null) {
            EmergencyAlertActivity.getCurrent().doCleanup(false);
        }
        if (SilentAlertActivity.getCurrent() != null) {
            SilentAlertActivity.getCurrent().doCleanup(false);
        }
        if (MissedCheckinActivity.getCurrent() != null) {
            MissedCheckinActivity.getCurrent().doCleanup(false);
        }
    }

    public void releaseUartService() {
        UartService service = uartService;
        if (service != null) {
            service.close();
        }
    }

    @Override
    public void onWearableConnected(String str) {
        LogFacade.logWithContext(this, "MonitoringActivity ::WearableConnected");
        logEvent("watch_connected", "Watch is connected to Loner Mobile");
        watchConnected = true;
        watchIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isAlertUndetected(AlertConstants.AlertType alertType) {
        if (alertType == AlertConstants.AlertType.kAlertTypeFallDetected) {
            return checkUndetection(AlertKind.FallDetectionAlert);
        }
        if (alertType == AlertConstants.AlertType.kAlertTypeNoMotion) {
            return checkUndetection(AlertKind.NoMotionAlert);
        }
        return false;
    }

    @Override
    public void onPowerKeyPressed() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (AppSettings.getInstance().getPowerButtonAction().equals("CHECK-IN") && checkinActive) {
                // The && binds first, so a due timer check-in goes through even while an alert
                // screen shows or manual check-in is off.
                if (!isAlertScreenShowing() && AppSettings.getInstance().isManualCheckinEnabled() || isTimerCheckinDue()) {
                    handlePowerKeyCheckIn();
                }
            } else if (AppSettings.getInstance().getPowerButtonAction().equals("EMERGENCY ALERT")) {
                // A new emergency alert starts only if none is shown or the shown one is already
                // closed, so the power key cannot stack alerts.
                if (EmergencyAlertActivity.getCurrent() == null ||
                        EmergencyAlertActivity.getCurrent() != null && EmergencyAlertActivity.getCurrent().alertClosed) {
                    closeMonitoringScreens();
                    onAlertTriggered(AlertConstants.AlertType.kAlertTypeEmerency);
                    startPowerClickCountdown();
                }
            } else if (AppSettings.getInstance().getPowerButtonAction().equals("SILENT ALERT")
                    && !isSilentOrEmergencyAlertActive()) {
                // The silent alert path acknowledges the current alert and clears other screens
                // before it triggers.
                sendAlertType(AlertConstants.AlertType.kAlertTypeAcknowledge);
                closeMonitoringScreens();
                clearOtherScreens();
                onAlertTriggered(AlertConstants.AlertType.kAlertTypeSilent);
                startPowerClickCountdown();
            }
        }
    }

    public void resetTimerTypes() {
        setTimerMode(AlertConstants.TimerMode.TimerNone);
        setTimerType(AlertConstants.TimerType.kTimerTypeNone);
    }

    @Override
    public void onAlertTriggered(AlertConstants.AlertType alertType) {
        LogFiles.debugLog("MonitoringActivity :: onSilentAlertTriggered :: stopCountdownCounter ", " " + alertCounter);
        dismissAlertDialog();
        alarmController.stop();
        // A zero alert counter means the countdown already ended, so only the dialog and alarm are
        // stopped.
        if (alertCounter == 0) {
            return;
        }
        cancelShutdown();
        // A priority alert in progress is never overridden by a new alert.
        if (LonerActivity.getAppState() == LonerActivity.AppState.kApplicationStatePriorityAlert) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            stopAlarmIfEnabled();
        }
        unregisterReceivers();
        // The flag tells the handler whether this alert type counts as undetected.
        if(shouldMarkUndetected(alertType)) {
            alertHandler.handleAlert(alertType,true);
        }else{
            alertHandler.handleAlert(alertType,false);
        }
        setAlertType(alertType);
    }

    public void sendCheckinAck() {
        UartService service = uartService;
        if (service != null) {
            service.sendAckMessage("/CHECK-ACK", String.valueOf(lastCheckinTime), checkinAck);
            // After the ack is sent the flag is set to "false", so the next ack does not repeat a
            // stale value.
            checkinAck = "false";
        }
    }

    @Override
    public void onAlertAcknowledged() {
        alarmController.stop();
        alertHandler.cancelAlert();
        alertHandler.acknowledgeAlert();
    }

    @Override
    public void onDuoConnected(String str) {
        LogFacade.logWithContext(this, "MonitoringActivity ::onDuoConnected");
        updateConnectionIcons(true);
        updateTabButtons();
        updateTabState();
        updateMonitoringViews();
        updateBluetoothButton(true);
    }

    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        LogFacade.logWithContext(this, "MonitoringActivity :: MonitoringActivity onNetworkDisconnected");
        alarmController.stop();
        setStealthMode(AlertConstants.StealthMode.kSosStealChangeOff);
        // The disconnect cleanup runs once per connection loss, so repeated callbacks while
        // offline do nothing.
        if (connectedToNetwork) {
            connectedToNetwork = false;
            updateBluetoothButton(false);
            dismissAlertDialog();
            stopLocationMonitor();
            // A silent countdown that shows 1 to 4 seconds is stopped and set back to 4 for the
            // next start.
            if (countdownSeconds <= 4 && countdownSeconds > 0 && countdownLayout.getVisibility() == View.VISIBLE) {
                countdownSeconds = 4;
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                countdownLayout.setVisibility(View.GONE);
            }
            if (dialog != null && dialog.isShowing()) {
                ActivityLauncher.cancelCheckinNotification();
                ActivityLauncher.cancelCheckinAlarm();
                // The check-in shown by the dialog is taken back, so the dialog cancelled by the
                // disconnect does not count toward the timer's limit.
                checkinCount = checkinCount-1;
                dialog.dismiss();
                setAlertType(AlertConstants.AlertType.kAlertTypeNone);
                dialog = null;
                stopAlarmIfEnabled();
                if (checkinHandler != null && checkinExpiryTask != null) {
                    checkinHandler.removeCallbacks(checkinExpiryTask);
                    checkinExpiryTask = null;
                    // Clears every pending message on the check-in handler, not just the expiry
                    // task.
                    checkinHandler.removeCallbacksAndMessages(null);
                }
            }
            if (networkStatusIcon != null) {
                networkStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sure_safe_icon, null));
            }
            super.onNetworkDisconnected();
            checkInButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSilentCountdownRequested() {
        ActivityLauncher.clearNotifications();
        if (!NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNetworkLostDialog();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With a check-in dialog open, the slider is only reset and no countdown
                    // starts.
                    if (dialog != null) {
                        slider.setProgress(0);
                        slider.setThumbPosition(0);
                    } else {
                        silentCountdownText.setText("4");
                        countdownLayout.setVisibility(View.VISIBLE);
                        checkInButton.setVisibility(View.GONE);
                    }
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the delayed task runs, since a dialog or a sent alert may
                    // have come up since the request.
                    if (dialog == null && !alertSent) {
                        countdownSeconds = 4;
                        countdownTimer = new Timer();
                        countdownTask = new CountdownTask();
                        // Ticks once a second with no first delay, counting down from 4.
                        countdownTimer.schedule(countdownTask, 0, 1000);
                    }
                }
            }, 0);
        }
    }

    public void registerDevice() {
        // The token is compared to the text "null", so a stored token with that value leads to a
        // new token from Firebase.
        if (!AppSettings.getInstance().getFcmToken().equals("null")) {
            RegisterParam registeDeviceRequest = new RegisterParam();
            registeDeviceRequest.setDeviceId(PreferenceStore.getString(this, "device_id", null));
            registeDeviceRequest.setFcmToken(AppSettings.getInstance().getFcmToken());
            registeDeviceRequest.setDeviceType("Android");
            registeDeviceRequest.setDeviceName(DeviceInfo.getDeviceName());
            registeDeviceRequest.setOsVersion(DeviceInfo.getOsVersion());

            sendRegistration(registeDeviceRequest);
        } else {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failed token request ends quietly and the device is not registered.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    AppSettings.getInstance().setFcmToken(token);
                    new ConnectionManager();
                    RegisterParam registeDeviceRequest = new RegisterParam();
                    registeDeviceRequest.setDeviceId(PreferenceStore.getString(MonitoringActivity.this, "device_id", null));
                    registeDeviceRequest.setFcmToken(AppSettings.getInstance().getFcmToken());
                    registeDeviceRequest.setDeviceType("Android");
                    registeDeviceRequest.setDeviceName(DeviceInfo.getDeviceName());
                    registeDeviceRequest.setOsVersion(DeviceInfo.getOsVersion());
                    sendRegistration(registeDeviceRequest);
                }
            });
        }
    }

    public void sendRegistration(RegisterParam registeDeviceRequest) {
        apiClient.registerDevice(AppSettings.getInstance().getAuthToken(), registeDeviceRequest, new RegistrationListener() {
            @Override
            public void onSuccess() {
                LogFacade.log("MonitorActivity: fcm: StartMonitor");
                // Monitoring starts only after the registration succeeds.
                startMonitorTimer(0, false);
            }


            @Override
            public void onFailure() {
            }

            @Override
            public void onTokenExpired() {
                LogFacade.log("MonitorActivity:FCM: Authentication token retry");
                stopLocationMonitor();
                // An expired auth token stops location monitoring and fetches a new token, tagged
                // as coming from registration.
                fetchAccessToken("Registration");
            }

            @Override
            public void onTimeout() {
            }
        });
    }
}
