package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AppSettings;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.SliderUnlockWidget;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.BleHelper;
import checkin.CheckinCallback;
import checkin.CheckinManager;
import checkin.TimeoutListener;
import common.AlarmCallback;
import common.AlarmController;
import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import common.PhoneCallMonitor;
import common.PreferenceStore;
import app.countdown.RetryCallback;
import network.NetworkStateListener;
import receiver.ScreenStateReceiver;
import session.SessionManager;
import app.ui.LearnMoreDialog;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint({ "NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility" })
public class MonitoringActivity extends LonerActivity implements View.OnClickListener,
        SliderUnlockWidget.SliderListener, BleConnectionListener, AlertFlowCallback,
        Animation.AnimationListener, RetryCallback, CallStateHandler, NetworkStateListener,
        CheckinCallback, TimeoutListener {

    // Static views and state outlive any single activity instance and are shared by every instance
    // of this screen.
    private static ImageView sosImage;
    private static ImageView logoImage;
    private static ImageView tapMeImage;
    private static ImageView batteryStatusIcon;
    private static LinearLayout fduBatteryLayout;
    private static ImageView tabDuoGreenLight;
    static Drawable alertBackground;
    private static AlertConstants.AlertType currentAlertType;
    private static AlertConstants.MonitoringMode monitoringMode;
    private static AlertConstants.DeviceStatus deviceStatus;
    private static AlertConstants.CheckinStatus checkinStatus;
    // One shared scheduler thread for delayed tasks; tasks run one after another in scheduling
    // order.
    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    public static int batteryLevelLow = 0;
    private static UartService uartService = null;
    private static MonitoringActivity instance = null;
    // Same HH:mm:ss layout as dateFormat, so the initial value matches formatted times.
    private static String timerValue = "00:00:00";
    private Runnable pendingCountdownRunnable;
    private Animation animationOut;
    private Runnable statusRunnable;
    private LinearLayout emergencyContactsLayout;
    private boolean isTimerRunning;
    private LinearLayout checkInSettingsLayout;
    private Button checkInButton;
    private LinearLayout alertSettingsLayout;
    private Button alertButton;
    public Context mContext;
    private Button cancelAlertButton;
    private Button indoorButton;
    private RelativeLayout countDownLayout;
    private LearnMoreDialog gpsInfoDialog;
    private EditText firstEditText;
    private EditText secondEditText;
    private long checkInTimestamp;
    private EditText thirdEditText;
    private boolean isAutoCallEnabled;
    private EditText gpsCutoffEditText;
    private boolean isDialogVisible;
    private EditText beaconEditText;
    private boolean isGpsTrackingEnabled;
    private Switch pushSwitch;
    private AlertActionHandler alertHandler;
    private Switch alertCallSwitch;
    private BroadcastReceiver networkChangeReceiver;
    private Switch locationSwitch;
    private BroadcastReceiver bluetoothStateReceiver;
    private Switch callSwitch;
    private BroadcastReceiver batteryStateReceiver;
    private CheckinManager checkinManager;
    private Switch gpsSwitch;
    private PhoneCallMonitor phoneCallMonitor;
    private Switch motionSwitch;
    boolean isLocationAllowed;
    private Switch beaconSwitch;
    private Switch manualCheckinSwitch;
    private BleHelper bleHelper;
    private Switch vibrationSwitch;
    boolean callServiceAvailable;
    private Switch autoCallSwitch;
    private Spinner autoCallSpinner;
    private int retryCounter;
    private PreferenceStore preferenceStore;
    Timer checkinTimer;
    CheckinTimerTask checkinTimerTask;
    IntentFilter intentFilter;
    RelativeLayout primaryLayout;
    ScreenStateReceiver screenStateReceiver;
    RelativeLayout secondaryLayout;
    TextView infoText;
    boolean pendingShutdownNotification;
    boolean shutdownPendingAlert;
    Handler uiHandler;
    Timer countdownTimer;
    private Dialog alertDialog;
    CountdownTask countdownTask;
    private int alertSequenceIndex;
    RelativeLayout rootLayoutNoNetwork;
    TextView noNetworkText;
    private long timeNow;
    private Handler bluetoothBlinkHandler;
    private Button bluetoothButton;
    private Button duoButton;
    private LonerLocationService locationService;
    AppSettings appSettings;
    public TextView statusMessage;
    private Handler handler;
    private Runnable closeTask;
    SessionManager sessionManager;
    private boolean isAppActive;
    private Handler reconnectHandler;
    private SliderUnlockWidget sliderUnlockWidget;
    private Runnable reconnectRunnable;
    private HandlerThread handlerThread;
    private boolean emergencyAlertSent;
    private Handler backgroundHandler;
    private View emptyView;
    private Handler checkinHandler;
    private LinearLayout mainLayout;
    private Runnable monitorRunnable;
    private Animation animationIn;
    private boolean alertSent = false;
    private long defaultInterval = 2000L;
    private boolean isPaused = false;
    private final long timerInterval = 1000L;
    private Dialog progressDialog = null;
    boolean navigatedToEmergency = false;
    boolean isTrackingEnabled = false;
    public String checkIds = "false";
    private boolean isFirstRun = true;
    private boolean checkInRequired = false;
    private String storedDeviceAddr = null;
    String beaconCount = "beacons";
    private PowerManager.WakeLock alertWakelock = null;
    private boolean isLocationServiceBound = false;
    private boolean isUartServiceBound = false;
    private boolean isReconnecting = false;
    private boolean isBatteryLow = false;
    private String notificationMessage = null;
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    Date currentDate = new Date();
    long checkInStartTime = 0L;
    long checkInTime = 0L;
    int alertIndex = -1;
    int checkCount = 0;
    boolean showCountDown = false;
    boolean isFirstCheck = true;
    AlarmController alarmController = new AlarmController(this, this);
    int seconds = 0;

    private ServiceConnection uartServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is also stored on the application object, so it stays reachable outside
            // this activity.
            UartService.LocalBinder binder = (UartService.LocalBinder) rawBinder;
            LonerApplication.setSecondaryBinder(binder);
            uartService = binder.getService();
            // This activity becomes the service's listener; BLE callbacks land here from now on.
            uartService.setListener(MonitoringActivity.this);
            isUartServiceBound = true;

            // Monitor config is sent before the stored device address.
            sendMonitorConfig();

            // The stored address is sent only when the device reports ready and the address is
            // neither null nor empty.
            if (uartService != null && uartService.isDeviceReady() &&
                    storedDeviceAddr != null && !storedDeviceAddr.equalsIgnoreCase("")) {
                sendStoredAddress();
                LogFacade.log(MonitoringActivity.this, "MonitoringActivity ::onServiceConnected uartService= ");
            }
            // The alert handler is built only after the service is bound, so the broadcast
            // receivers that use it assume a connection has already happened.
            alertHandler = new AlertActionHandler(MonitoringActivity.this, MonitoringActivity.this);
            alertHandler.setAlertReporter(MonitoringActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {

        }
    };

    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LonerLocationService.LocalBinder binder = (LonerLocationService.LocalBinder) service;
            locationService = binder.getService();
            isLocationServiceBound = true;
            // The location timeout starts as soon as the binding exists, even before the null
            // check below.
            startLocationTimeout();

            if (null != locationService)
            {
                locationService.startGpsPublishTimer();
                // A delay of 0 starts the monitor timer right away once GPS publishing is running.
                startMonitorTimer(0L, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is cleared; locationService keeps its last reference.
            isLocationServiceBound = false;
        }
    };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        // One-shot receiver: it unregisters itself and bluetoothReceiver2, so whichever of the two
        // broadcasts arrives first restarts monitoring and the other is not handled again until
        // both are registered anew.
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(bluetoothReceiver2);

        System.out.println(">>>>>>> We are starting monitoring from broadcast >>>>>>>>>>>>>>>>");
        // Timer state is reset only when no timer is running and timeNow is negative; a running or
        // non-negative countdown is left in place and monitoring restarts on top of it.
        if (!isTimerRunning && timeNow < 0L) {
            resetTimerState();
        }
        // checkInTime is cleared before startMonitoring2 so the restart does not carry over the
        // previous check-in moment.
        checkInTime = 0L;
        startMonitoring2();
        LogFacade.log(MonitoringActivity.this, "MonitoringActivity :: cancelEmergencyAlertBroadcastReceiver");
    }
};

    private BroadcastReceiver cancelCheckinReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Also one-shot: unregistered before the extra is read, so a second cancel broadcast is
        // ignored until this receiver is registered again.
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(cancelCheckinReceiver);
        boolean checkinConfirmed = intent.getBooleanExtra("CHECKIN_CANECLED", false);
        alertSent = false;
        // Acts when the check-in was not confirmed or when one was still required; a confirmed
        // check-in with nothing pending only clears alertSent.
        if (!checkinConfirmed || checkInRequired) {
            // The queued countdown step is removed first so it cannot fire after the timer has
            // been reset.
            checkinHandler.removeCallbacks(pendingCountdownRunnable);
            checkCount++;
            resetTimerState();
            // GPS tracking is stopped only if an emergency alert had started it; the flag is
            // cleared first so this runs once per alert.
            if (emergencyAlertSent) {
                emergencyAlertSent = false;
                if (locationService != null) {
                    locationService.stopGpsTracking();
                }
            }
            checkInRequired = false;
            checkInTime = 0L;
            startMonitoring2();
            LogFacade.log(MonitoringActivity.this,
                    "MonitoringActivity :: cancelCheckinBroadcastReceiver : resetting countdown timer");
        }
    }
};

    private BroadcastReceiver bluetoothReceiver2 = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregisters every receiver of this group, including itself, so the first of these
        // broadcasts wins and the rest are dropped.
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(pendingCountdownBroadcastReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(bluetoothReceiver2);
        boolean shouldRestartTimer = intent.getBooleanExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
        // Any alert still active on the handler is acknowledged before the timer decision,
        // whichever branch follows.
        if (alertHandler.getAlertType() != AlertConstants.AlertType.kAlertTypeNone)
        {
            alertHandler.acknowledgeAlert();
        }

        // The extra defaults to false, so a broadcast without it takes the branch that keeps a
        // running countdown.
        if (shouldRestartTimer) {
            // Both are checked because this broadcast can arrive before the check-in handler or
            // its runnable has been created.
            if (checkinHandler != null && pendingCountdownRunnable != null) {
                checkinHandler.removeCallbacks(pendingCountdownRunnable);
            }
            resetTimerState();
            if (emergencyAlertSent) {
                emergencyAlertSent = false;
                if (locationService != null) {
                    locationService.stopGpsTracking();
                }
            }
            LogFacade.log(MonitoringActivity.this,
                    "MonitoringActivity :: alertCheckinBroadcast : resetting countdown timer");
            checkInTime = 0L;
            startMonitoring2();
        } else {
            // A running or non-negative countdown is kept and only checkIds is reset to "false";
            // otherwise the timer state is reset.
            if (isTimerRunning || timeNow >= 0L) {
                checkIds = "false";
            } else {
                resetTimerState();
            }
            checkInTime = 0L;
            startMonitoring2();
        }
    }
};

    private BroadcastReceiver pendingCountdownBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregisters itself and bluetoothReceiver2, so only one of the two restarts monitoring
        // for a given countdown.
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(pendingCountdownBroadcastReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(bluetoothReceiver2);
        // The alert is acknowledged before monitoring restarts.
        alertHandler.acknowledgeAlert();
        System.out.println(">>>>>>> We are starting monitoring from broadcast >>>>>>>>>>>>>>>>");
        if (!isTimerRunning && timeNow < 0L) {
            resetTimerState();
        } else {
            checkIds = "false";
        }
        checkInTime = 0L;
        startMonitoring2();
        LogFacade.log(MonitoringActivity.this, "MonitoringActivity :: cancelPendingCountdownBroadcastReceiver");
    }
};

    // Blinks the bluetooth button and reschedules itself while the blink handler is set
    private Runnable bluetoothBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            // One blink cycle: inactive now, restored 1000 ms later, repeated every 1500 ms, so
            // the icon is off for 1 s and on for 0.5 s.
            bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.duo_bluetooth_inactive, null));
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While blinking continues the icon always goes back to completed;
                            // once the handler is nulled the final look follows the real
                            // connection state.
                            if (bluetoothBlinkHandler != null) {
                                bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.duo_bluetooth_completed, null));
                            } else if (uartService != null && uartService.isConnected()) {
                                bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.duo_bluetooth_completed, null));
                            } else {
                                bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.duo_bluetooth_inactive, null));
                            }
                        }
                    });
                }
            }, 1000L);
            // Setting bluetoothBlinkHandler to null is what ends the loop; the next run does not
            // repost itself.
            if (bluetoothBlinkHandler != null) {
                bluetoothBlinkHandler.postDelayed(bluetoothBlinkRunnable, 1500L);
            }
        }
    };

    private void updateSpinnerEnabled() {
        // The spinner is usable only while auto call is switched on.
        if (autoCallSwitch.isChecked())
        {
            autoCallSpinner.setEnabled(true);
        } else {

            autoCallSpinner.setEnabled(false);

        }
    }

    private void registerAlertCallbacks() {

        alarmController.setCallback(new AlarmCallback()
        {
            @Override
            public void onAlarmStart()
            {
                // The alarm callback may come from a background thread, so the SOS search is
                // started on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startSosFind();
                    }
                });
            }

            @Override
            public void onAlarmStop()
            {
                // Acknowledge is sent to the device before the local alert type is cleared to
                // none.
                sendAlertType(AlertConstants.AlertType.kAlertTypeAcknowledge);
                setAlertType(AlertConstants.AlertType.kAlertTypeNone);
            }
        });
    }

    private void setSwitchChecked(boolean enabled, Switch switchView) {

            switchView.setChecked(enabled);
    }

    private void cancelShutdown() {
        pendingShutdownNotification = false;
        // Only acts when a shutdown alert is pending; otherwise it just clears the pending
        // notification flag.
        if (shutdownPendingAlert) {
            LogFacade.log(this, "MonitoringActivity ::shutdown cancelled.");
            // The queued close task is removed first so the screen is not closed after the cancel.
            handler.removeCallbacks(closeTask);
            retryCounter = 2;
            shutdownPendingAlert = false;
            // Timer and task are both cancelled and nulled so a later start creates fresh ones.
            if (checkinTimer != null) {
                checkinTimer.cancel();
                checkinTimer = null;
            }
            if (checkinTimerTask != null) {
                checkinTimerTask.cancel();
                checkinTimerTask = null;
            }
            // View changes are posted to the UI thread because this method may run on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    primaryLayout.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                    secondaryLayout.setVisibility(View.VISIBLE);
                    checkInButton.setEnabled(true);
                    infoText.setText("");
                }
            });
            // Without a network the shutdown view is reset again after the normal layout is
            // restored.
            if (!NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
                resetShutdownView();
            }
        }
    }

    private void showPushNotificationDialog(boolean showSettings) {
        DialogHelper.showTwoButtonDialog(
                MonitoringActivity.this,
                MonitoringActivity.this,
                String.valueOf(getText(R.string.allow_push_notification)),
                String.valueOf(getText(R.string.configure_push_notification_dialog)),
                String.valueOf(getText(R.string.allow_text)),
                String.valueOf(getText(R.string.do_not_allow_text)),
                new DialogCallback() {

                    @Override
                    public void onAllowClicked() {
                        DialogHelper.dismissDialog();
                        // The two buttons swap roles: with showSettings false, Allow opens the
                        // configuration screen; with it true, Deny does.
                        if (!showSettings) {
                            Intent phoneInfoIntent = new Intent(MonitoringActivity.this, ServerPushNotificationConfiguration.class);
                            startActivity(phoneInfoIntent);
                        }
                    }

                    @Override
                    public void onDenyClicked() {
                        DialogHelper.dismissDialog();
                        if (showSettings) {
                            Intent intent = new Intent(MonitoringActivity.this, ServerPushNotificationConfiguration.class);
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    private void applyTypefaces() {
        TextView txtAlertSubject2 = (TextView) findViewById(R.id.sliderName);
        txtAlertSubject2.setTypeface(getSemiboldFont());

        TextView checkinTiemr = (TextView) findViewById(R.id.autoCallTxt);
        checkinTiemr.setTypeface(getSemiboldFont());

        TextView gpsCutLabel = (TextView) findViewById(R.id.emergencyNoTxt);
        gpsCutLabel.setTypeface(getSemiboldFont());

        TextView manualCheckTxt = (TextView) findViewById(R.id.txtManualCheckin);
        manualCheckTxt.setTypeface(getSemiboldFont());

        TextView checkinTimerTxtID = (TextView) findViewById(R.id.checkinTimerTxtID);
        checkinTimerTxtID.setTypeface(getSemiboldFont());

        TextView automaticCheckTxt = (TextView) findViewById(R.id.txtCheckinGPSMotion);
        automaticCheckTxt.setTypeface(getSemiboldFont());

        TextView gpsCutTxtID = (TextView) findViewById(R.id.gpsCutOffTxtID);
        gpsCutTxtID.setTypeface(getSemiboldFont());

        TextView tvHeading = (TextView) findViewById(R.id.txtMonitoringTitle);
        tvHeading.setTypeface(getSemiboldFont());

        TextView txtSubtitle = (TextView) findViewById(R.id.txtMonitoringSubject);
        txtSubtitle.setTypeface(getRegularFont());

        TextView txtTabDuoBatteryTitle = (TextView) findViewById(R.id.txtTabViewDuoBatteryTitle);
        txtTabDuoBatteryTitle.setTypeface(getSemiboldFont());

        TextView txtTabDuoBatteryDetails = (TextView) findViewById(R.id.txtTabDuoBatteryDetails);
        txtTabDuoBatteryDetails.setTypeface(getRegularFont());

        TextView txtTabDuoBatteryLearnMore = (TextView) findViewById(R.id.txtTabDuoBatteryLearnMore);
        txtTabDuoBatteryLearnMore.setTypeface(getRegularFont());

        TextView txtTabDuoTitle = (TextView) findViewById(R.id.txtTabViewTitle);
        txtTabDuoTitle.setTypeface(getSemiboldFont());

        TextView txtTabDuoDetails = (TextView) findViewById(R.id.txtTabDuoDetails);
        txtTabDuoDetails.setTypeface(getRegularFont());

        TextView txtTabDuoLearnMore = (TextView) findViewById(R.id.txtTabDuoLearnMore);
        txtTabDuoLearnMore.setTypeface(getRegularFont());

        TextView txtProgrammableTitle = (TextView) findViewById(R.id.txtProgramableKey);
        txtProgrammableTitle.setTypeface(getSemiboldFont());

        TextView txtActionTriggered = (TextView) findViewById(R.id.actionTriggred);
        txtActionTriggered.setTypeface(getSemiboldFont());
    }

    private void showNetworkLostDialog() {
        final Dialog dialog = createAlertDialog(MonitoringActivity.this.getClass().getName(),
                DialogActivity.DialogType.LMDefaultDialog,
                AndroidUtility.getStringResource(R.string.error, getApplicationContext()),
                AndroidUtility.getStringResource(R.string.network_connection_lost, getApplicationContext()),
                null, null, true, true);

        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        // The error dialog is shown and closed automatically after 2 seconds on the shared
        // scheduler.
        executorService.schedule(closeTask, 2L, TimeUnit.SECONDS);
    }

}
