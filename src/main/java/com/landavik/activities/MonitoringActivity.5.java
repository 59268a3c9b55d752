package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.AlertCleaner;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.DeviceType;
import com.landavik.utils.AlertConstants.StealthMode;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.NetworkChangeReceiver;
import com.landavik.utils.SliderUnlockWidget;

import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import app.network.AuthTokenListener;
import app.network.ConnectionManager;
import g5.ScreenStateReceiver;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import ble.connection.WearableBroadcastReceiver;

import app.countdown.CheckinRequests;
import app.countdown.RetryCallback;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import m5.AlarmListener;
import m5.TimerListener;
import n5.ConfigListener;
import app.alert.CallStateHandler;
import app.alert.CallStateListener;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.ToneController;
import app.alert.VibrationManager;

/**
 * The NewApi, SimpleDateFormat, DefaultLocale and ClickableViewAccessibility lint checks are
 * suppressed for the whole activity.
 */
@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility"})
public class MonitoringActivity extends LonerActivity implements View.OnClickListener, SliderUnlockWidget.SliderListener,
        BleConnectionListener, AlertFlowCallback, Animation.AnimationListener, RetryCallback,
        CallStateHandler, ConfigListener, AlarmListener, TimerListener {
    // uartService is static, so the bound UART service reference is shared by every instance of
    // this activity.
    private static UartService uartService = null;
    private LonerLocationService locationService;
    private Handler locationHandler;
    private Runnable locationTimeoutRunnable;
    private boolean serviceBound;
    private Handler shutdownHandler;
    private Runnable shutdownRunnable;
    private Runnable checkinExpiryTask;
    private Handler checkinHandler;

    // These values are the alert kinds checked by isAlertShowing before a dialog is shown.
    private enum AlertKind {
        checkInAlert, FallDetectionAlert, NoMotionAlert, MissCheckin
    }

    private LocationReceiver bluetoothReceiver;
    NetworkChangeReceiver bluetoothStateReceiver;
    private m5.AlertController alertController;
    private SliderUnlockWidget slider;
    private Button bluetoothButton;
    private Button actionButton;

    private String fduAddress;

    private BroadcastReceiver infoReceiver;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver alertReceiver;
    private CallStateListener pendingCallback;

    boolean accessDenied;
    private boolean checkInPending;
    private int countdownSeconds;

    private Runnable countdownRunnable;
    private long remainingMillis;
    private boolean checkinAlertDismissed;
    private Handler countdownHandler;
    public String checkinAck;
    private WearableBroadcastReceiver checkInReceiver;
    long checkinMinutes;
    long checkInTimestamp;
    int currentAlertIndex;
    private String lastMessage;
    private long checkinIntervalSeconds;
    int checkinCount;
    ToneController toneController;
    private static AlertType alertType;
    private static StealthMode deviceListener;
    private Dialog dialog;
    private boolean appActive;
    ConnectionManager apiClient;
    RelativeLayout countdownLayout;
    Timer checkinTimer;
    CheckinTimerTask checkinTimerTask;
    ScreenStateReceiver screenStateReceiver;
    IntentFilter intentFilter;
    private ServiceConnection uartConnection;
    private ServiceConnection locationConnection;
    private static String timerText = "00:00:00";
    private BroadcastReceiver bluetoothReceiver2;
    private BroadcastReceiver actionReceiver;

    // Sends the pending check-in request first and then closes any open check-in screen. The
    // required dialog is shown only if a check-in alert is not already on screen, so repeated
    // calls do not stack dialogs. The local "custom-event-name" broadcast goes out on every call.
    private void handleCheckinRequired(String message) {
        LogFacade.logWithContext(this, "MonitoringActivity :: send manual check-in pending web request");
        sendPendingCheckinRequest();
        if (CheckinActivity.getInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity :: checkInRequired.. checking screen in front so closing it");
                LonerApplication.recordActivity(getClass());
                CheckinActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The dialog check after this call means the server request is always made, even when the
        // dialog is already showing.
        CheckinRequests.checkinRequired(this, this);
        if (!isAlertShowing(AlertKind.checkInAlert)) {
            LogFacade.logWithContext(this, "MonitoringActivity :: show check-in required dialog");
            logAnalyticsEvent("checkin_required", "Checkin required dialog appeared");
            showCheckinRequiredDialog(message);
        }
        LonerApplication.recordActivity(getClass());
        Intent intent = new Intent("custom-event-name");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendAlertType(AlertType alertType) {
        if (uartService != null) {
            uartService.raiseAlert(alertType);
        }
    }

    // Tears down everything the monitoring session set up: wearable stop message, timers, local
    // and global receivers, GPS, dialog, vibration, alarm, service bindings and handlers. Each
    // handle is set to null after release so a second call skips work already done.
    private void releaseResources() {
        if (uartService != null)
            uartService.sendWearMessage("/MONITOR-STOP", AlertConstants.MONITOR_STOP_VALUE);
        // -1 marks that no alert is current.
        currentAlertIndex = -1;
        cancelTimers();
        LogFacade.logWithContext(this, "MonitoringActivity :: cleanup");
        unregisterReceivers();
        DeviceType deviceType = DuoConnectionHandler.getDeviceType();
        // A device of type kVbttnBleDevice is not sent the acknowledge alert on cleanup. Every
        // other device type is.
        if (deviceType != DeviceType.kVbttnBleDevice) {
            sendAlertType(AlertType.kAlertTypeAcknowledge);
        }

        // The check-in receiver may never have been registered. The failure is logged rather than
        // thrown so the rest of cleanup still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(checkInReceiver);
        } catch (Exception e) {
            Log.e("Loner", e.toString());
        }

        if (checkInReceiver != null) {
            checkInReceiver = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(infoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        unregisterReceiver(alertController);
        // Less than 59 seconds left: stop GPS tracking
        if ((remainingMillis / 1000) < 59) {
            if (locationService != null) {
                locationService.stopGpsTracking();
            }
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (checkinTimer != null) {
            checkinTimer.cancel();
            checkinTimer = null;
        }
        // A pending one-minute location timeout is cancelled here. GPS is stopped directly because
        // the timeout runnable will no longer do it.
        if (locationHandler != null) {
            locationHandler.removeCallbacks(locationTimeoutRunnable);
            locationHandler = null;
            if (locationService != null) {
                locationService.stopGpsTracking();
            }
        }

        if (checkinTimerTask != null) {
            checkinTimerTask.cancel();
            checkinTimerTask = null;
        }
        VibrationManager.finishVibration();
        stopAlarmIfEnabled();


        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;

        }
        if (bluetoothStateReceiver != null) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }

        // serviceBound guards the location unbind, because unbinding a connection that is not
        // bound throws.
        if (serviceBound) {
            unbindService(locationConnection);
            serviceBound = false;
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // appActive guards the UART unbind in the same way. It is cleared before unbinding so
            // this block runs at most once per binding.
            if (appActive) {
                appActive = false;
                if (this.uartConnection != null)
                    unbindService(this.uartConnection);
            }
        }
        if (shutdownHandler != null) {
            shutdownHandler.removeCallbacks(shutdownRunnable);
            shutdownHandler = null;
        }
        if (locationService != null) {
            locationService = null;
        }
        updateBluetoothButton(false);
        // The call-state listener loses its handler before the reference is dropped, so it no
        // longer calls back into this activity.
        try {
            if (pendingCallback != null)
                pendingCallback.setHandler(null);
            pendingCallback = null;
        } catch (Exception ex) {
        }
    }

    // Finishes a check-in. It silences vibration, alarm and sound, acknowledges to the device,
    // clears any pending device alert and dialog, and reports completion. It then sends one
    // location fix and stops GPS, cancels every queued check-in and countdown callback, and
    // restarts the check-in timer with a full interval.
    private void completeCheckin() {
        VibrationManager.finishVibration();
        setAlertType(AlertType.kAlertTypeNone);
        stopAlarmIfEnabled();
        sendAlertType(AlertType.kAlertTypeAcknowledge);
        if (uartService != null) {
            uartService.stopPendingAlert();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        CheckinRequests.checkinCompleted(this, this);
        if (locationService != null) {
            locationService.sendBestLocationToServer();
            locationService.stopGpsTracking();
        }
        checkInPending = false;
        AlertCleaner.clearSound();
        AlertCleaner.clearNotification();
        if (!slider.isEnabled()) {
            slider.setEnabled(true);
        }
        checkinAlertDismissed = true;
        // The next check-in window restarts at the full interval, not at what was left. For
        // example, checkinIntervalSeconds = 900 gives remainingMillis = 900000 and checkinMinutes
        // = 15.
        remainingMillis = checkinIntervalSeconds * 1000L;
        checkinAck = "true";
        // toMinutes truncates, so an interval of 90 seconds gives checkinMinutes = 1, not 2.
        checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        // removeCallbacksAndMessages(null) clears every message on these handlers, not just the
        // named runnable.
        if (checkinHandler != null) {
            checkinHandler.removeCallbacks(checkinExpiryTask);
            checkinHandler.removeCallbacksAndMessages(null);
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler.removeCallbacksAndMessages(null);
        }
        if (countdownRunnable != null) {
            countdownRunnable = null;
        }
        // checkInTimestamp is cleared before the timer restarts, so the new cycle does not start
        // from the old timestamp.
        checkInTimestamp = 0L;
        restartCheckinTimer();
    }

    // Each screen is finished inside its own try block, so a failure closing one still lets the
    // others close.
    private void clearOtherScreens() {
        // Finish PendingCountdownActivity if visible
        if (PendingCountdownActivity.getActiveInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity ::clearAllTheOtherScreensWhenPowerButtonIsTriggred.. PendingCountdown screen in front so closing it");
                PendingCountdownActivity.getActiveInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Finish AlertCheckinActivity if visible
        if (AlertCheckinActivity.getInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity ::clearAllTheOtherScreensWhenPowerButtonIsTriggred.. AlertCheckinActivity screen in front so closing it");
                AlertCheckinActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Finish CheckinActivity if visible
        if (CheckinActivity.getInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity ::clearAllTheOtherScreensWhenPowerButtonIsTriggred.. CheckinActivity screen in front so closing it");
                CheckinActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Finish SetRepeatActivity if visible
        if (SetRepeatActivity.getInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity ::clearAllTheOtherScreensWhenPowerButtonIsTriggred.. SetRepeation screen in front so closing it");
                SetRepeatActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Finish SetTimerActivity if visible
        if (SetTimerActivity.getInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity ::clearAllTheOtherScreensWhenPowerButtonIsTriggred.. Timer screen in front so closing it");
                SetTimerActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendMonitorInterval(AlertType alertType) {
        if (uartService != null) {
            // The pending check-in timer value is narrowed from long to int before it is sent to
            // the device.
            long mills = AppSettings.getInstance().getPendingCheckinTimerValue();
            uartService.notifyPendingAlert(alertType, (int) mills);
        }
    }

    private void checkinFromPowerKey() {
        // A power-key check-in is ignored while the emergency countdown screen is open, so a
        // screen press cannot cancel that flow.
        if (EmergencyCountdownActivity.getInstance() == null) {
            checkinCount++;
            recordPowerKeyCheckin();
            stopAlarmIfEnabled();
            sendAlertType(AlertType.kAlertTypeAcknowledge);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
            clearOtherScreens();
            CheckinRequests.checkinWithMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_power_key_require)));
            if (locationService != null) {
                locationService.sendBestLocationToServer();
                locationService.stopGpsTracking();
            }
            checkInPending = false;
            AlertCleaner.clearSound();
            AlertCleaner.clearNotification();
            if (!slider.isEnabled()) {
                slider.setEnabled(true);
            }
            checkinAlertDismissed = true;
            // This is the same reset as in completeCheckin. 900 seconds gives 900000 ms and 15
            // minutes. Keep both paths in step when changing how the window is restarted.
            remainingMillis = checkinIntervalSeconds * 1000L;
            checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
            checkInTimestamp = 0L;
            restartCheckinTimer();
            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void sendStoredAddress() {
        // Connects only when a stored address exists. An empty address skips the connection
        // attempt.
        if (uartService != null && !fduAddress.isEmpty()) {
            uartService.connectDeviceByAddress(fduAddress);
        }
    }

    private void sendPendingCountdown(AlertType alertType) {
        if (uartService != null) {
            uartService.notifyPendingCountdown((int) AppSettings.getInstance().getPendingCheckinTimerValue());
        }
    }

    private void registerScreenReceiver() {
        // The screen on, off and user-present receiver is registered only when power-button
        // check-in is enabled in settings.
        if (AppSettings.getInstance().isPowerButtonCheckinEnabled()) {
            intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            screenStateReceiver = new ScreenStateReceiver(this);
            registerReceiver(screenStateReceiver, intentFilter);
        }
    }

    // The receiver may not be registered when power-button check-in is off. The
    // IllegalArgumentException from unregistering it is ignored for that reason.
    private void unregisterScreenReceiver() {
        try {
            unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    private void sendMonitorStart() {
        if (uartService != null) {
            try {
                // The wearable receives the remaining time in milliseconds as a decimal string,
                // for example "900000" for 15 minutes. A failure is logged and does not stop
                // monitoring.
                uartService.sendWearConfiguration("/MONITOR-START", String.valueOf(remainingMillis));
            } catch (Exception e) {
                LogFacade.logWithContext(this, "MonitoringActivity ::Exception : on Send Configuration to wearable=" + e.toString());
            }
        }
    }

    // This runs from the one-minute timeout. It clears the handler, sends the best location found
    // so far and stops GPS. It must not run after locationHandler has been cleared.
    private void cancelLocationTimeout() {
        locationHandler.removeCallbacks(locationTimeoutRunnable);
        locationHandler = null;
        if (locationService != null) {
            locationService.sendBestLocationToServer();
            locationService.stopGpsTracking();
        }

    }

    private void emergencyAlertInitiated() {
        LogFacade.logWithContext(this, "MonitoringActivity ::emergencyAlertInitiated");
        // The check-in info receiver is registered here when the emergency flow starts.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("IF_CHECKIN_INFO"));
        if (uartService != null) {
            uartService.notifyEmergencyAlert();
        }
        // Only a countdown showing its last few seconds (0 to 4) is cut short here. It is reset to
        // 4 and hidden so the emergency alert replaces it; a countdown above 4 or already hidden
        // is left as it is.
        if (countdownSeconds <= 4 && countdownSeconds >= 0 && countdownLayout.getVisibility() == View.VISIBLE) {
            countdownSeconds = 4;
            countdownLayout.setVisibility(View.GONE);
        }
        cancelTimers();
    }

    // Starts GPS tracking and stops it again after one minute
    private void startLocationTimeout() {
        // A new handler and runnable replace any earlier ones. The timeout is 60000 ms, which is
        // 60 seconds.
        locationHandler = new Handler();
        locationTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelLocationTimeout();
            }
        };
        if (locationService != null) {
            locationService.startGpsTracking();
        }
        locationHandler.postDelayed(locationTimeoutRunnable, 60000L);
    }

    private void bindUartService() {
        Intent uartIntent = new Intent(this, UartService.class);
        bindService(uartIntent, uartConnection, Context.BIND_AUTO_CREATE);
        checkInReceiver = new WearableBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(checkInReceiver, createMonitorFilter());
    }

    // alertType and deviceListener are static, so their values are shared across all instances of
    // this activity and stay set after it is destroyed.
    public static void setAlertType(AlertType alertType) {
        MonitoringActivity.alertType = alertType;
    }

    private void fetchAccessToken(String TokenType) {
        final String purpose = TokenType;

        // The token request is tied to the stored device_id preference.
        String inputstring = "/loner/access-token?device_id=" + PreferenceStore.getString2(this, "device_id", null);
        new ConnectionManager().fetchAuthToken(inputstring, new AuthTokenListener() {

            @Override
            public void onSuccess(String authToken) {

                LogFacade.log("MonitorActivity: Authentication token Save");
                AppSettings.getInstance().setAuthToken(authToken);
                // The purpose string decides what follows the saved token. "Registration"
                // registers the device, "Monitor" starts the monitor timer, and any other value
                // only stores the token.
                if (purpose.equals("Registration"))
                    registerDevice();
                else if (purpose.equals("Monitor")) {
                    startMonitorTimer(0, false);
                }
            }

            @Override
            public void onFail() {
                // A failed token request calls this method again with the same purpose. The
                // request keeps repeating until onSuccess runs, and each failure starts a new
                // network call.
                fetchAccessToken(purpose);
            }
        });
    }

    public static void setDeviceListener(StealthMode deviceListener) {
        MonitoringActivity.deviceListener = deviceListener;
    }

    public static AlertType getAlertType() {
        return alertType;
    }

    // Switches the main views to the monitoring state. It then fills the device tab for a
    // connected DUO or V.ALRT device, or shows the disconnected layout.
    private void updateMonitoringViews() {
        TextView textView = findViewById(R.id.txtMonitoringTitle);
        textView.setText(getResources().getString(R.string.your_safety_monitored));
        TextView textView12 = findViewById(R.id.txtMonitoringSubject);
        textView12.setText(getResources().getString(R.string.when_monitoring_is_on));
        bluetoothButton.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        String deviceName = PreferenceStore.getString2(MonitoringActivity.this, "defaultdevicename", null);
        ImageView imageView;
        boolean isDuoDeviceConnect = false;
        boolean isSOSDeviceConnect = false;
        // Device names are matched by substring. A name containing "DUO" is checked first, so it
        // takes the DUO layout even if it also contains "V.ALRT".
        if (uartService != null && uartService.hasActiveAlert()) {

            if (deviceName.contains("DUO")) {
                LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: DUO Device is connected to Loner Mobile");
                logAnalyticsEvent("duo_connected", "DUO Device is connected to Loner Mobile");
                isDuoDeviceConnect = true;
            } else if (deviceName.contains("V.ALRT")) {
                LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: SOS button is connected to Loner Mobile");
                logAnalyticsEvent("sos_button_connected", "SOS button is connected to Loner Mobile");
                isSOSDeviceConnect = true;
            }

            // The DUO and SOS layouts use the same two pairs of image views, each swapping which
            // view is visible. DUO shows the views ending in 1, and SOS shows the others.
            if(isDuoDeviceConnect){
                TextView txtTabViewDuoBatteryTitle = findViewById(R.id.txtTabViewDuoBatteryTitle);
                txtTabViewDuoBatteryTitle.setText(getResources().getString(R.string.duo_device_connect));

                TextView textView1 = findViewById(R.id.txtTabDuoBatteryDetails);
                textView1.setText(getResources().getString(R.string.loner_duo_battery));

                TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabViewTitle);
                txtTabDuoBatteryLearnMore.setText(getResources().getString(R.string.duo_device_connect));

                TextView txtTabDuoDetails = findViewById(R.id.txtTabDuoDetails);
                txtTabDuoDetails.setText(getResources().getString(R.string.loner_device_is_connect));

                imageView = findViewById(R.id.ivDuoStatusIcon);
                imageView.setVisibility(View.GONE);

                imageView = findViewById(R.id.ivDuoStatusIcon1);
                imageView.setVisibility(View.VISIBLE);

                imageView = findViewById(R.id.ivDuoBatteryStatusIcon);
                imageView.setVisibility(View.GONE);

                imageView = findViewById(R.id.ivDuoBatteryStatusIcon1);
                imageView.setVisibility(View.VISIBLE);

                ImageView imageView1 = findViewById(R.id.ivDuoStatusIcon1);
                imageView1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

                ImageView imageView2 = findViewById(R.id.ivDuoBatteryStatusIcon1);
                imageView2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));
            } else if(isSOSDeviceConnect){
                TextView txtTabViewDuoBatteryTitle = findViewById(R.id.txtTabViewDuoBatteryTitle);
                txtTabViewDuoBatteryTitle.setText(getResources().getString(R.string.vbttn_device_connect));

                TextView textView1 = findViewById(R.id.txtTabDuoBatteryDetails);
                textView1.setText(getResources().getString(R.string.vbttn_battery));
                updateSosBatteryStatus();

                TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabViewTitle);
                txtTabDuoBatteryLearnMore.setText(getResources().getString(R.string.vbttn_device_connect));

                TextView txtTabDuoDetails = findViewById(R.id.txtTabDuoDetails);
                txtTabDuoDetails.setText(getResources().getString(R.string.vbttn_device_is_connect));

                imageView = findViewById(R.id.ivDuoStatusIcon1);
                imageView.setVisibility(View.GONE);

                imageView = findViewById(R.id.ivDuoStatusIcon);
                imageView.setVisibility(View.VISIBLE);

                imageView = findViewById(R.id.ivDuoBatteryStatusIcon1);
                imageView.setVisibility(View.GONE);

                imageView = findViewById(R.id.ivDuoBatteryStatusIcon);
                imageView.setVisibility(View.VISIBLE);

                ImageView imageView1 = findViewById(R.id.ivDuoStatusIcon);
                imageView1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));

                ImageView imageView2 = findViewById(R.id.ivDuoBatteryStatusIcon);
                imageView2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
            }
            TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoBatteryLearnMore);
            txtTabDuoBatteryLearnMore.setVisibility(View.GONE);

            txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoLearnMore);
            txtTabDuoBatteryLearnMore.setVisibility(View.GONE);

            Button connectDeviceButton = findViewById(R.id.btnTabConnectDevice);
            connectDeviceButton.setVisibility(View.GONE);
        } else {
            if (deviceName != null) {
                if (deviceName.contains("DUO")) {
                    showDuoDisconnected();
                } else if (deviceName.contains("V.ALRT")) {
                    showVbttnDisconnectedState();
                }
            } else {
                showBleDisconnectedState();
            }

            TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoBatteryLearnMore);
            txtTabDuoBatteryLearnMore.setVisibility(View.VISIBLE);

            txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoLearnMore);
            txtTabDuoBatteryLearnMore.setVisibility(View.VISIBLE);

            Button connectDeviceButton = findViewById(R.id.btnTabConnectDevice);
            // The connect button stays hidden in both branches. Only the learn-more links differ
            // between the connected and disconnected states.
            connectDeviceButton.setVisibility(View.GONE);
        }
    }

    public static StealthMode getDeviceListener() {
        return deviceListener;
    }

    // Shows the DUO tab in its disconnected form. It logs the analytics event each time it is
    // called and renders the prompt text as HTML.
    private void showDuoDisconnected() {
        logAnalyticsEvent("duo_disconnected", "DUO Device disconnected from Loner Mobile");
        TextView txtTabViewDuoBatteryTitle = findViewById(R.id.txtTabViewDuoBatteryTitle);
        txtTabViewDuoBatteryTitle.setText(getResources().getString(R.string.duo_battery_info));

        TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabViewTitle);
        txtTabDuoBatteryLearnMore.setText(getResources().getString(R.string.duo_device_not_connect));

        TextView textView = findViewById(R.id.txtTabDuoBatteryDetails);
        textView.setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));

        TextView txtTabDuoDetails = findViewById(R.id.txtTabDuoDetails);
        txtTabDuoDetails.setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));

        ImageView imageView = findViewById(R.id.ivDuoStatusIcon);
        imageView.setVisibility(View.GONE);

        imageView = findViewById(R.id.ivDuoStatusIcon1);
        imageView.setVisibility(View.VISIBLE);

        imageView = findViewById(R.id.ivDuoStatusIcon1);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

        imageView = findViewById(R.id.ivDuoBatteryStatusIcon);
        imageView.setVisibility(View.GONE);

        imageView = findViewById(R.id.ivDuoBatteryStatusIcon1);
        imageView.setVisibility(View.VISIBLE);

        imageView = findViewById(R.id.ivDuoBatteryStatusIcon1);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

        txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoBatteryLearnMore);
        txtTabDuoBatteryLearnMore.setText(getText(R.string.what_is_learn_more));

        txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoLearnMore);
        txtTabDuoBatteryLearnMore.setText(getText(R.string.what_is_learn_more));
    }
}
