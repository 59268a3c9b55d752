package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.SliderUnlockWidget;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import ble.connection.WearableBroadcastReceiver;
import app.countdown.RetryCallback;
import m5.AlertController;
import m5.PhoneCallListener;
import m5.WatchStatusListener;
import n5.NetworkResumeListener;
import app.alert.AlarmController;
import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LogFacade;
import app.alert.TimerConfig;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MonitoringActivity is main responsible for the Monitoring mode.
 * <p>
 * It syncs alerts and state with the paired wearable device via UART messages.
 */

@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility"})
public class MonitoringActivity extends BaseActivity implements
        View.OnClickListener, SliderUnlockWidget.SliderListener,
        BleConnectionListener, AlertFlowCallback, Animation.AnimationListener, RetryCallback, CallStateHandler, NetworkResumeListener, WatchStatusListener, PhoneCallListener {

    private static ImageView sosWatchIcon;
    private static ImageView networkStatusIcon;
    private static AlertConstants.DeviceMode deviceMode;
    private static AlertConstants.TimerMode monitoringState;
    private static UartService uartService = null;
    private static MonitoringActivity mInstance = null;
    // Static so that other classes can read the countdown text through getCountdownText without a
    // reference to the activity.
    private static String countdownText = "00:00:00";
    boolean accessDenied;
    boolean isAlertShown;
    boolean alertInProgress;
    private boolean checkinAlert = false;
    public TextView statusText;

    private Handler bluetoothHandler;
    private Runnable bluetoothConnectionRunnable;

    private LinearLayout mainLayout;
    private RelativeLayout powerLayout;
    private LinearLayout powerPanel, bluetoothPanel, batteryPanel;
    private Switch timerSwitch, checkinSwitch;
    private EditText notesInput, checkinInput, noteInputFirst, noteInputSecond;
    private Button actionButton, cancelButton, bluetoothButton2, batteryButton, checkInButton;
    private Dialog dialog, alertDialog;
    private Handler checkinHandler, fallMotionHandler;
    private HandlerThread handlerThread;
    private final long creationTime;
    private SliderUnlockWidget slider;
    private Animation showAnim, hideAnim;
    private boolean checkinActive;
    private boolean watchConnected = false;
    private boolean connectedToNetwork;
    private boolean gpsCheckEnabled, checkinAlertDismissed, timerRunning;
    private PowerManager.WakeLock wakeLock;
    private Runnable countdownRunnable, countdownStopRunnable, fallMotionRunnable;
    private BroadcastReceiver bleDeviceStateUpdates;
    private AlertController alertController;
    private WearableBroadcastReceiver wearableReceiver;
    private String networkResumeTime;
    int durationSeconds;

    Timer checkintimer;
    AlarmController alarmController;

    private long remainingMillis;
    // Check-in interval in milliseconds, 2000 by default.
    private long checkinIntervalMs = 2000L;

    // Returns the instance stored through setInstance. It may be null if no instance has been
    // stored.
    public static MonitoringActivity getInstance() {
        return mInstance;
    }

    // Shows both device icons, since either device may be the one to connect.
    private void showBleDisconnectedState() {
        ((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.ble_battery_info));
        ((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.ble_device_not_connect));
        ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));
        ((TextView) findViewById(R.id.txtTabDuoDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));

        ImageView mIconSignal = (ImageView) findViewById(R.id.ivDuoStatusIcon);
        mIconSignal.setVisibility(View.VISIBLE);

        ImageView mIconSignal1 = (ImageView) findViewById(R.id.ivDuoStatusIcon1);
        mIconSignal1.setVisibility(View.VISIBLE);
        mIconSignal.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
        mIconSignal1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

        ImageView dIconSignal = (ImageView) findViewById(R.id.ivDuoBatteryStatusIcon);
        ImageView dIconSignal1 = (ImageView) findViewById(R.id.ivDuoBatteryStatusIcon1);
        dIconSignal.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
        dIconSignal1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

        ((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_are_the_devices));
        ((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_are_the_devices));
    }

    public static String getCountdownText() {
        return countdownText;
    }

    // Logs the disconnect before updating the UI. Unlike the BLE state, only the SOS icons are
    // shown and the second icon slot is hidden.
    private void showVbttnDisconnectedState() {
        logAnalyticsEvent("sos_button_disconnected", "SOS button is disconnected from Loner Mobile");

        ((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.vbttn_battery_info));
        ((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.vbttn_device_not_connect));
        ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));
        ((TextView) findViewById(R.id.txtTabDuoDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));

        ImageView mIconSignal1 = (ImageView) findViewById(R.id.ivDuoStatusIcon1);
        mIconSignal1.setVisibility(View.GONE);
        ImageView mIconSignal = (ImageView) findViewById(R.id.ivDuoStatusIcon);
        mIconSignal.setVisibility(View.VISIBLE);
        mIconSignal.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));

        ImageView dIconSignal1 = (ImageView) findViewById(R.id.ivDuoBatteryStatusIcon1);
        dIconSignal1.setVisibility(View.GONE);
        ImageView dIconSignal = (ImageView) findViewById(R.id.ivDuoBatteryStatusIcon);
        dIconSignal.setVisibility(View.VISIBLE);
        dIconSignal.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
        ((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_is_vbttn_more));
        ((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_is_vbttn_more));
    }

    // Pushes the current alert or timer state to the wearable over UART one second after the call;
    // uartService must be non-null by then or the task throws.
    private void sendPendingAlert() {
        Timer timer = new Timer();
        TimerTask scanner;
        scanner = new TimerTask() {
            public void run() {
                // Only the first matching alert type is sent; the timer and check-in state are
                // reported only when the alert type matches none of the listed values.
                if (getAlertType() == AlertConstants.AlertType.kAlertTypeEmerency) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_EMERGENCY);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeSilent) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_SILENT);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeMissedCheckin) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_MISSED_CHECKIN);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeCheckin) {
                    // A pending check-in sends its remaining timer value cast to int, so any
                    // fractional part is dropped before it is converted to text.
                    uartService.sendPendingAlertCount("/ACTION-PENDING-ALERT-RECEIVED", AlertConstants.ALERT_CHECKIN, String.valueOf((int) AppSettings.getInstance().getPendingCheckinTimerValue()), null);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeFallDetetectedAlert) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_FALL_DETECTED_ALERT);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeNoMotionAlert) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_NO_MOTION_ALERT);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeFallDetected) {
                    // Fall-detected and no-motion alerts send the shared
                    // AlertActionHandler.countdownSeconds together with a localized title, so the
                    // watch can show the same countdown.
                    uartService.sendPendingAlertCount("/PENDING-COUNT", AlertConstants.PENDING_COUNT, String.valueOf(AlertActionHandler.countdownSeconds), AndroidUtility.getStringResource(R.string.fall_detection_alert, MonitoringActivity.this));
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeNoMotion) {
                    uartService.sendPendingAlertCount("/PENDING-COUNT", AlertConstants.PENDING_COUNT, String.valueOf(AlertActionHandler.countdownSeconds), AndroidUtility.getStringResource(R.string.no_motion_alert, MonitoringActivity.this));
                } else {
                    if (TimerConfig.getInstance().isTimerEnabled()) {
                        uartService.sendWearMessage("/TIMER", "true");
                        sendCheckinAck();
                    } else if (!AppSettings.getInstance().isManualCheckIn()) {
                        sendTimerOff();
                    }
                }
                // The disconnected notice is sent in addition to any alert message above, so the
                // watch receives both when the network is down.
                if (!connectedToNetwork) {
                    uartService.sendWearMessage("/DISCONNECTED", AlertConstants.ALERT_DISCONNECTED);
                }
            }
        };
        // The alert-type checks run once, 1000 ms after scheduling, on the Timer's own thread
        // rather than the UI thread; each call creates a fresh Timer that is never cancelled.
        timer.schedule(scanner, 1000);
    }

    /**
     * Handles UI updates based on the selected tab.
     * Updates the visibility of panels, buttons, and animations to reflect the currently active tab.
     */
    private void updateTabSelection(int selectedTabId) {
        // Each tab hides the other panels first. Tapping the tab whose panel is already visible
        // plays the hide animation instead of showing the panel again.
        if (selectedTabId == R.id.tabBtnPower) {
            batteryPanel.setVisibility(View.GONE);
            bluetoothPanel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            updateTabButtons();

            if (powerPanel.getVisibility() == View.VISIBLE) {
                powerLayout.startAnimation(hideAnim);
            } else {
                Button powerTab = findViewById(R.id.tabBtnPower);
                powerTab.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_completed_active, null));
                powerPanel.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                // The show animation runs only when the whole power layout was hidden, so
                // switching between open tabs does not animate.
                if (powerLayout.getVisibility() == View.GONE) {
                    powerLayout.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                    powerLayout.startAnimation(showAnim);
                }
            }
        } else if (selectedTabId == R.id.tabBtnBluetooth) {
            powerPanel.setVisibility(View.GONE);
            batteryPanel.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            updateTabButtons();

            if (bluetoothPanel.getVisibility() == View.VISIBLE) {
                powerLayout.startAnimation(hideAnim);
            } else {
                // With an active alert, the find button appears only for the Vbttn device type;
                // the Bluetooth tab is still drawn as completed for every device type.
                if (uartService != null && uartService.hasActiveAlert()) {
                    if (DuoConnectionHandler.getDeviceType() == AlertConstants.DeviceType.kVbttnBleDevice) {
                        cancelButton.setText(getText(R.string.find_my_sos_button).toString());
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                    bluetoothButton2.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_completed_active, null));
                } else {
                    // The active Bluetooth background is set only while no Bluetooth connection
                    // handler exists.
                    if (bluetoothHandler == null) {
                        bluetoothButton2.setBackground(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.duo_bluetooth_active, null));
                    }
                    cancelButton.setVisibility(View.GONE);
                }
                bluetoothPanel.setVisibility(View.VISIBLE);
                if (powerLayout.getVisibility() == View.GONE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    powerLayout.setVisibility(View.VISIBLE);
                    powerLayout.startAnimation(showAnim);
                }
            }
        } else if (selectedTabId == R.id.tabBtnBattery) {
            cancelButton.setVisibility(View.GONE);
            powerPanel.setVisibility(View.GONE);
            bluetoothPanel.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            updateTabButtons();

            if (batteryPanel.getVisibility() == View.VISIBLE) {
                powerLayout.startAnimation(hideAnim);
            } else {
                if (uartService != null && uartService.hasActiveAlert()) {
                    // During an active alert, the Duo device gets the completed battery
                    // background; any other device type refreshes its battery status instead.
                    if (DuoConnectionHandler.getDeviceType() == AlertConstants.DeviceType.kDueBleDevice) {
                        batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_completed_active, null));
                    } else {
                        updateBatteryStatus();
                    }
                } else {
                    batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_active, null));
                    cancelButton.setVisibility(View.GONE);
                }
                batteryPanel.setVisibility(View.VISIBLE);
                if (powerLayout.getVisibility() == View.GONE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    powerLayout.setVisibility(View.VISIBLE);
                    powerLayout.startAnimation(showAnim);
                }
            }
        }
    }

    public static void setInstance(MonitoringActivity sMonitoringActivity) {
        mInstance = sMonitoringActivity;
    }

    private void updateSosBatteryStatus() {
        int quarterBatteryLevel = PreferenceStore.getInt(this, "sos_battery_level", 100);
        // Levels from 10 through 20 show yellow and levels below 10 show red, so a level of
        // exactly 10 shows yellow because this branch is checked first. With no stored value, the
        // default of 100 shows green.
        if (quarterBatteryLevel >= 10 && quarterBatteryLevel <= 20) {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(getResources().getString(R.string.sos_yellow_battery_status));
        } else if (quarterBatteryLevel <= 10) {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(getResources().getString(R.string.sos_red_battery_status));
        } else {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(getResources().getString(R.string.sos_green_battery_status));
        }
    }

    public static AlertConstants.TimerMode getMonitorState() {
        return monitoringState;
    }

    public static void setMonitorState(AlertConstants.TimerMode state) {
        monitoringState = state;
    }

    public static AlertConstants.DeviceMode getDeviceMode() {
        return deviceMode;
    }

    public static void setDeviceMode(AlertConstants.DeviceMode mode) {
        deviceMode = mode;
    }

    private void updateCheckinSwitch(boolean manualCheckin) {
        if (manualCheckin) {
            // Whether or not check-in is manual, the input field ends up disabled. In manual mode
            // it is filled with the emergency number.
            checkinInput.setEnabled(false);
            checkinSwitch.setChecked(true);
            checkinInput.setText(AppSettings.getInstance().getEmergencyNumber());
            checkinInput.setEnabled(false);
        } else {
            checkinSwitch.setChecked(false);
            checkinInput.setEnabled(false);
        }
    }

    // The notes field is disabled in both states; only the switch position follows timerEnabled.
    private void updateTimerSwitch(boolean timerEnabled) {
        if (timerEnabled) {
            timerSwitch.setChecked(true);
            notesInput.setEnabled(false);
        } else {
            timerSwitch.setChecked(false);
            notesInput.setEnabled(false);
        }
    }

    private void applyTypefaces2() {
        ((Button) findViewById(R.id.btnStop)).setTypeface(getRegularFont());
        ((Button) findViewById(R.id.btnCheckinWithNotes)).setTypeface(getRegularFont());
        ((Button) findViewById(R.id.btnSetTimerButton)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.silentCountdownTxt)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtSecondsUntil)).setTypeface(getLightFont());
        ((TextView) findViewById(R.id.txtSilentTitle)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtSilentSub)).setTypeface(getLightFont());
        ((TextView) findViewById(R.id.txtCheckin)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.txtTimer)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtManualDisabled)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.txtShutdownTitle)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.shutdownTxt)).setTypeface(getRegularFont());
        ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.check_in_button_normal_size));
        ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.check_in_button_normal_size));
    }

    private void disableNoteFields() {
        noteInputFirst.setEnabled(false);
        noteInputSecond.setEnabled(false);
    }

    private void startSosFind() {
        // With both audible and visual alerts on, the UART link is dropped at once; otherwise
        // stealth mode is set first and the disconnect is delayed 3 seconds so the device can take
        // the state change.
        if (AppSettings.getInstance().isAudibleAlertsOn() && AppSettings.getInstance().isVisualAlarmEnabled()) {
            disconnectUart();
        } else {
            if (uartService != null) {
                // If stealth mode is already on, the state clear and the delay are skipped.
                if (getDeviceListener() != AlertConstants.StealthMode.kSosStealthChangeOn) {
                    uartService.clearDeviceState();
                    setDeviceListener(AlertConstants.StealthMode.kSosStealthChangeOn);
                    TimerTask scanner = new TimerTask() {
                        public void run() {
                            disconnectUart();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(scanner, 3 * 1000);
                } else {
                    disconnectUart();
                }
            } else {
                disconnectUart();
            }
        }
        // The alert type is set to SOS find whatever branch ran above, before the prompt is shown.
        setAlertType(AlertConstants.AlertType.kAlertTypeSosFind);
        alarmController.prompt(new DialogCallback() {
            @Override
            public void onConfirm() {
                // Confirming sends an acknowledgement and resets the alert type to none.
                sendAlertType(AlertConstants.AlertType.kAlertTypeAcknowledge);
                setAlertType(AlertConstants.AlertType.kAlertTypeNone);
            }

            @Override
            public void onCancel() {
                // Cancelling registers the alert callbacks again on the UI thread, because the
                // dialog callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerAlertCallbacks();
                    }
                });
            }
        });
    }

    @Override
    public void onWatchDisconnected() {
        LogFacade.logWithContext(this, "MonitoringActivity ::WatchDisconnect");
        // Clearing the flag and hiding the icon keeps the UI in line with the watch's connection
        // state.
        watchConnected = false;
        sosWatchIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStopMonitoring() {
        // Home is launched before any open dialogs are closed.
        ActivityLauncher.launchHome();
        DialogHelper.closeDialogs();
    }

    public void showBatteryLowDialog(String message) {
        try {
            // The dialog is built once and then reused. Later calls show the existing dialog again
            // and keep its first message, so a newer message is not displayed.
            if (alertDialog == null) {
                alertDialog = new Dialog(MonitoringActivity.this, R.style.dialogTheme);
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparency_colour)));
                alertDialog.setCancelable(true);
                alertDialog.setContentView(R.layout.battery_alert_dialog_layout);
                Button ok = (Button) alertDialog.findViewById(R.id.customDialogOk);
                TextView mdialogTitle = (TextView) alertDialog.findViewById(R.id.customDialogTitle);
                TextView mdialogSubject = (TextView) alertDialog.findViewById(R.id.customDialogSubject);

                mdialogTitle.setText(getText(R.string.vbttn_battery_low));
                mdialogSubject.setText(message);
                mdialogTitle.setTypeface(getSemiboldFont());
                mdialogSubject.setTypeface(getRegularFont());
                ok.setTypeface(getRegularFont());
                alertDialog.show();

                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        alertDialog.dismiss();
                    }
                });
            } else {
                // A call made while the dialog is already showing does nothing, so the dialog
                // never stacks.
                if (alertDialog.isShowing()) {
                    return;
                } else {
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only printed and never passed on
            // to the caller.
            e.printStackTrace();
        }
    }

    @Override
    public void onDataFromWatch() {
        logAnalyticsEvent("data_from_watch", "Data received from watch apart from alert like start monitor, configuration request");
    }

    @Override
    public void onNetworkResumed() {
        LogFacade.logWithContext(this, "MonitoringActivity :: MonitoringActivity onNetworkConnected");
        // Everything inside runs only on a change from disconnected to connected, so repeated
        // resume callbacks do not restart the timer or call the monitor API again.
        if (!connectedToNetwork) {
            connectedToNetwork = true;
            if (networkStatusIcon != null) {
                networkStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sure_safe_icon_active, null));
            }
            super.onNetworkResumed();
            getAlertType();
            // The missed check-in prompt fires only when no check-in is active, the countdown has
            // already passed zero (remainingMillis is negative), and no alert is in progress; a
            // value of exactly 0 does not trigger it.
            if (!checkinActive && remainingMillis < 0 && getAlertType() == AlertConstants.AlertType.kAlertTypeNone) {
                LogFacade.logWithContext(this, "MonitoringActivity :: Network resumed after timer runs down to zero... Calling checkin required");
                handleCheckInRequired(getString(R.string.missed_check_in_now));
                LonerApplication.setCurrentActivityClass(getClass());
            }
            callMonitorApi("network_restart", false);
            // The monitoring timer is restarted from durationSeconds after the monitor call, not
            // from remainingMillis.
            startMonitoringTimer(durationSeconds, false);
        }
        // The check-in button is made visible on every call, even when the network was already
        // marked as connected.
        checkInButton.setVisibility(View.VISIBLE);
    }
}
