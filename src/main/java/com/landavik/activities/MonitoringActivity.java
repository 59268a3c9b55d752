/*
 * Runs the monitoring screen: a check-in countdown ticked each second by countdownHandler, the
 * check-in prompt and its expiry, a silent-alert countdown, a hold-to-stop counter, and tab panels
 * for Bluetooth, battery and power. It binds a UART service for a BLE device and a location
 * service, and turns their callbacks, local broadcasts and server replies into acknowledgements,
 * restarts and icon updates. startMonitoring builds the countdown runnables that cancelTimers and
 * completeCheckin set to null, so it must run before the tick is posted again. remainingMillis,
 * checkinActive and checkinAck are shared by these paths; alert type, timer type, timer mode and
 * stealth mode are static.
 */
package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.landavik.FibaseNetworkConnection.RegisterParam;
import com.landavik.R;
import com.landavik.bluetooth.DuoFlowHandler;
import com.landavik.bluetooth.DuoMessageHandlerImpl;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertCleaner;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.DeviceType;
import com.landavik.utils.AlertConstants.StealthMode;
import com.landavik.utils.AlertConstants.TimerMode;
import com.landavik.utils.AlertConstants.TimerType;
import com.landavik.utils.ForegroundService;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.NetworkChangeReceiver;
import com.landavik.utils.SliderUnlockWidget;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import ble.connection.WearableBroadcastReceiver;
import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.CallStateListener;
import app.alert.DateUtils;
import app.alert.DeviceInfo;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.RetryActions;
import app.alert.SosFindDialog;
import app.alert.SoundManager;
import app.alert.TimerConfig;
import app.alert.TimerPreferences;
import app.alert.VibrationManager;
import app.countdown.ConnectRequestManager;
import app.logging.LogFiles;
import app.monitor.RegistrationListener;
import app.network.AuthTokenListener;
import app.network.ConnectionManager;
import app.network.MonitorRequest;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import app.ui.LearnMoreDialog;
import countdown.AlertReporter;
import listeners.PowerSaveReceiver;
import receiver.ScreenStateReceiver;
import timer.TimerCallback;
import watch.WatchListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the UART service, the alert flow, call state, the watch,
 * the screen-state and power-save receivers and the tab animations, so all of those callbacks
 * arrive on this one instance and work on its shared fields.
 */
@SuppressLint({ "NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility" })
public class MonitoringActivity extends LonerActivity implements View.OnClickListener,
        SliderUnlockWidget.SliderListener, BleConnectionListener, AlertFlowCallback, AlertReporter,
        Animation.AnimationListener, CallStateHandler, WatchListener, ScreenStateReceiver.Listener,
        PowerSaveReceiver.Listener {

    private static ImageView sosImage;
    private static ImageView logoImage;
    private static ImageView tapMeImage;
    private static ImageView batteryStatusIcon;
    private static LinearLayout fduBatteryLayout;
    private static ImageView tabDuoGreenLight;
    // Drawable last picked by updateBatteryIcon(int). It is static so the static
    // updateConnectionIcons(true) can put it back on the battery image without working out the
    // level again.
    static Drawable batteryDrawable;
    private static AlertConstants.AlertType alertType;
    // One thread for the whole class, used to dismiss the network-lost and acknowledgement dialogs
    // two seconds after they appear; being static, it is shared by every instance of the activity.
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // Read from preference "fduBatteryValue" in onCreate with 200 as the default, and saved across
    // recreation. updateBatteryIcon(int) maps 75..100, 50..74 and 20..49 to their images and
    // anything else to the lowest, so the default 200 shows the 0-19 image.
    public static int fduBatteryLevel = 0;
    // Set when the UART service connects and cleared in onDestroy. Many methods test it for null
    // because the service is bound only on devices with the Bluetooth LE feature.
    private static UartService uartService = null;
    // Set in onCreate and cleared in onDestroy; the check-in expiry task tests it so a prompt that
    // times out after the activity is destroyed does not start the missed check-in flow.
    private static MonitoringActivity instance = null;
    // Same HH:mm:ss layout as timeFormat, so the initial value matches formatted times.
    private static String timerText = "00:00:00";
    // The once-a-second countdown tick, rebuilt as a new object by every startMonitoring call.
    // removeCallbacks matches by object identity, so a path that stops the countdown must remove
    // the current object before startMonitoring replaces it.
    private Runnable countdownRunnable;
    private Animation animationOut;
    private Runnable statusRunnable;
    private LinearLayout emergencyContactsLayout;
    private boolean checkinActive;
    private LinearLayout checkInSettingsLayout;
    private Button checkInButton;
    private LinearLayout alertSettingsLayout;
    private Button alertButton;
    public Context context;
    private Button cancelAlertButton;
    private Button indoorButton;
    private RelativeLayout countDownLayout;
    private LearnMoreDialog gpsInfoDialog;
    private EditText firstEditText;
    private EditText secondEditText;
    // Number of whole-minute boundaries the current interval has crossed, sent to the device with
    // each /CHECK-TIME-MINUTE message; each path that starts a fresh interval sets it back to 0.
    private long checkInMinuteCount;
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
    private Switch callSwitch;
    private BroadcastReceiver batteryStateReceiver;
    private Switch gpsSwitch;
    private Switch motionSwitch;
    boolean isLocationAllowed;
    private Switch beaconSwitch;
    private Switch manualCheckinSwitch;
    private Switch vibrationSwitch;
    boolean callServiceAvailable;
    private Switch programmableKeySwitch;
    private Spinner programmableKeySpinner;
    // Steps left in the hold-to-stop countdown. It starts at 2, CheckinTimerTask shows and lowers
    // it once a second while the stop button is held, and at 0 monitoring stops; the cancel paths
    // put it back to 2.
    private int shutdownCounter;
    private PreferenceStore preferenceStore;
    Timer checkinTimer;
    CheckinTimerTask checkinTimerTask;
    IntentFilter intentFilter;
    RelativeLayout primaryLayout;
    ScreenStateReceiver screenStateReceiver;
    RelativeLayout secondaryLayout;
    TextView infoText;
    boolean shutdownPressed;
    boolean shutdownCounterRunning;
    Handler uiHandler;
    Timer countdownTimer;
    private Dialog alertDialog;
    CountdownTask countdownTask;
    private int alertSequenceIndex;
    RelativeLayout rootLayoutNoNetwork;
    TextView noNetworkText;
    // Time left in the current check-in interval in milliseconds. The tick drops any sub-second
    // part and subtracts 1000, so the tick that shows 00:00:00 leaves -1000; the specific-time
    // path sets -1. A negative value with checkinActive false means the interval ran out.
    private long remainingMillis;
    private Handler bluetoothHandler;
    private Button bluetoothButton;
    private Button duoButton;
    private LonerLocationService locationService;
    AppSettings appSettings;
    public TextView statusText;
    private Handler shutdownHandler;
    private Runnable shutdownRunnable;
    private boolean isAppActive;
    private Handler reconnectHandler;
    private SliderUnlockWidget sliderUnlockWidget;
    private Runnable reconnectRunnable;
    // True from the moment a check-in prompt opens until a check-in path completes it. The wear
    // acknowledgement acts only while it is set, and the check-in receivers stop GPS tracking when
    // they clear it.
    private boolean checkInPending;
    private Handler backgroundHandler;
    private View emptyView;
    private Handler countdownHandler;
    private LinearLayout overlayLayout;
    private Runnable monitorRunnable;
    private Animation animationIn;
    // Set when the check-in-with-notes screen is opened and cleared by startMonitoring,
    // cancelCheckinReceiver and onResume. While it is set the emergency slider does nothing and
    // the silent countdown task is not started.
    private boolean alertSent = false;
    // Added to remainingMillis in sendMonitorStart, so the device is told the interval ends 2000
    // ms later than the phone's own count.
    private long checkinIntervalMs = 2000L;
    private boolean isPaused = false;
    // Period in milliseconds of the countdown tick, the silent countdown task and the hold-to-stop
    // task.
    private final long timerInterval = 1000L;
    private Dialog progressDialog = null;
    boolean navigatedToEmergency = false;
    boolean isTrackingEnabled = false;
    // Text "true" or "false" sent as the flag of each /CHECK-ACK message. Paths that start a fresh
    // interval set "true"; sendCheckinAck turns it back to "false" after sending, so only the
    // first acknowledgement after a reset carries "true".
    public String checkinAck = "false";
    private boolean isFirstRun = true;
    private boolean checkInRequired = false;
    private String fduAddress = null;
    String beaconCount = "beacons";
    private PowerManager.WakeLock alertWakelock = null;
    private boolean serviceBound = false;
    private boolean uartServiceBound = false;
    private boolean isReconnecting = false;
    private boolean isBatteryLow = false;
    private String notificationMessage = null;
    // Formats times as HH:mm:ss for lastTickTime.
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    Date currentDate = new Date();
    long checkInStartTime = 0L;
    int alertIndex = -1;
    // Check-ins counted against the repeating timer. isTimerCheckinDue compares it with 0, 1 and 2
    // for the Never, Once and Twise types; showCheckinDialog and several check-in paths add one, a
    // newly set timer sets -1, and a prompt withdrawn by network loss subtracts one.
    int checkinCount = 0;
    boolean showCountDown = false;
    boolean isFirstCheck = true;
    // Handles the find-button dialog and its retry dialog; the alert, acknowledgement, disconnect
    // and check-in paths dismiss it before they show anything of their own.
    SosFindDialog alarmController = new SosFindDialog(this, this);
    int seconds = 0;
    private static ImageView batteryImage;
    private static ImageView duoImage;
    private static ImageView watchConnectionIcon;
    private static ImageView duoIconImage;
    private static LinearLayout uiComponentsLayout;
    private static ImageView networkStatusIcon;
    private Animation hideAnimation;
    private Runnable countdownStopRunnable;
    private LinearLayout powerPanel;
    private LinearLayout bluetoothPanel;
    private LinearLayout batteryPanel;
    private Button startMonitoringButton;
    private Button connectDeviceButton;
    private Button actionButton;
    private RelativeLayout powerLayout;
    private EditText gpsCutoffInput;
    private EditText emergencyNumberInput;
    private EditText checkinTimeInput;
    private EditText noMotionTimeoutInput;
    private boolean sosActive;
    private EditText noMotionSensitivityInput;
    private Switch emergencyAlarmSwitch;
    private Switch emergencyNumberSwitch;
    private Switch gpsCheckinSwitch;
    private Switch silentAlarmSwitch;
    private Switch fallDetectSwitch;
    private Switch noMotionSwitch;
    private Switch visualAlarmSwitch;
    private Switch audibleAlarmSwitch;
    // Loaded from preference "disconnected" and read again when the device icon is tapped; there,
    // together with a non-empty fduAddress, it picks the connected message.
    boolean fduConnected;
    private CallStateListener callStateListener;
    private Button batteryButton;
    // Guards handleMissedCheckin so a prompt becomes a missed check-in at most once;
    // showCheckinDialog clears it and the completion paths set it.
    private boolean checkinAlertDismissed;
    private SliderUnlockWidget slider;
    // Main-looper handler that runs checkinExpiryTask; showCheckinDialog replaces it with a new
    // handler for each prompt.
    private Handler checkinHandler;
    private View redComponentView;
    // Runs when a prompt's pending period ends without an answer; restartCheckinTimer posts this
    // same object again.
    private Runnable checkinExpiryTask;
    private Animation showAnimation;
    private boolean gpsCheckEnabled;
    boolean timerEnabled;
    boolean accessDenied;
    private BroadcastReceiver wearAckReceiver;
    private BroadcastReceiver alertReceiver;
    private BroadcastReceiver statusReceiver;
    boolean checkInNeeded;
    private String lastTickTime;
    private PowerSaveReceiver powerSaveReceiver;
    // Read once in onCreate; when it is false, starting and stopping the phone alarm sound are
    // both skipped.
    private boolean phoneAlarmAudioEnabled;
    boolean checkinAlert;
    // Silent countdown value. 4 is the idle value that the reset paths restore; CountdownTask
    // shows 4 down to 0 and fires the silent alert on the run where it has gone below zero.
    private int countdownSeconds;
    // Length of one check-in interval in seconds, taken from the check-in timer setting; a restart
    // sets remainingMillis to this times 1000, for example 600 seconds to 600000 ms.
    private long checkinIntervalSeconds;
    // Whole minutes of remainingMillis at the last minute report; the tick compares it with the
    // current value to send one report per minute crossed.
    long checkinMinutes;
    private Dialog dialog;
    RelativeLayout countdownLayout;
    ConnectionManager apiClient;
    private boolean locationTracking;
    // Push-notification timer minutes times 60, computed in onCreate; resetMonitorTimer and
    // onNetworkResumed pass it to startMonitorTimer as the delay before the next monitor report.
    int durationSeconds;
    /*Variables related to wake lock*/
    private PowerManager.WakeLock wakeLock;
    private boolean watchConnected = false;
    // True during a phone call. While it is set a new prompt neither vibrates, plays the alarm nor
    // schedules its expiry, and the call's end starts them again if the interval ran out.
    private boolean callOngoing;
    boolean gpsEnabled;
    private Handler locationHandler;
    private Runnable locationTimeoutRunnable;
    private LocationReceiver locationReceiver;
    NetworkChangeReceiver connectivityReceiver;
    private WearableBroadcastReceiver checkInReceiver;
    // Battery level last handled for a device other than kDueBleDevice, compared with each new
    // report; -1 means none handled yet.
    int lastSosBatteryLevel;
    private static StealthMode stealthMode;
    private static AlertConstants.TimerType timerType;
    private static AlertConstants.TimerMode timerMode;
    boolean isAlertShown;
    boolean alertInProgress;
    private Runnable bluetoothConnectionRunnable;
    private Handler fallMotionHandler;
    // Last known network state, so the resumed and disconnected callbacks act only on a real
    // change and not on repeated notices of the same state.
    private boolean connectedToNetwork;
    private boolean timerRunning;
    private Runnable fallMotionRunnable;
    private BroadcastReceiver bleDeviceStateUpdates;
    private String networkResumeTime;
    private long checkinTime;
    private boolean fDeviceOff;
    Handler handler;
    TextView silentCountdownText;
    // Set by a watch alert check-in; onSuccess for task 5 or 17 completes the check-in on the
    // alert handler and clears it.
    private boolean isAlertCheckin;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver vbttnReceiver;
    boolean fduPressed;
    private LearnMoreDialog learnMoreDialog;
    private boolean manualCheckinEnabled;
    private BroadcastReceiver broadcastReceiver;


    // On connection it keeps the binder for the application, makes this activity the service
    // listener, sends the monitor start message, reconnects the stored device when it can, and
    // creates the alert handler.
    private ServiceConnection uartConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            UartService.LocalBinder binder = (UartService.LocalBinder) rawBinder;
            LonerApplication.setUartBinder(binder);
            uartService = binder.getService();
            // Registered before the messages below are sent, so the service's listener callbacks
            // already reach this instance.
            uartService.setListener(MonitoringActivity.this);
            uartServiceBound = true;

            // Sends /MONITOR-START with the current remainingMillis.
            sendMonitorConfig();

            // The stored address is used only when the service reports the device ready and an
            // address is known; an empty string counts as unknown.
            if (uartService != null && uartService.isDeviceReady() &&
                    fduAddress != null && !fduAddress.equalsIgnoreCase("")) {
                sendStoredAddress();
                LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity ::onServiceConnected uartService= ");
            }
            // alertHandler is created only here, so checkinInfoReceiver, cancelAlertReceiver, the
            // acknowledgement receiver, onAlertTriggered, reportAcknowledged and onSuccess rely on
            // the UART service having connected first.
            alertHandler = new AlertActionHandler(MonitoringActivity.this, MonitoringActivity.this);
            alertHandler.setAlertReporter(MonitoringActivity.this);
        }

        // Leaves uartService and uartServiceBound as they are; releaseResources still decides the
        // unbind from uartServiceBound.
        @Override
        public void onServiceDisconnected(ComponentName classname) {

        }
    };

    // On connection it starts a one-minute location burst, the GPS publish timer and the
    // monitor-report loop.
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LonerLocationService.LocalBinder binder = (LonerLocationService.LocalBinder) service;
            locationService = binder.getService();
            serviceBound = true;
            // Resumes location updates and posts a task that sends the best location and stops GPS
            // tracking after 60 seconds.
            startLocationTimeout();

            if (null != locationService)
            {
                locationService.startGpsPublishTimer();
                // A zero delay runs resetMonitorTimer at once, which reports the state and
                // schedules the next report after durationSeconds.
                startMonitorTimer(0L, true);
            }
        }

        // Only the bound flag is cleared; locationService keeps its reference until
        // releaseResources.
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    // Registered in onSliderUnlocked for "CANCEL_EMERGENCY_ALERT_WHILE_COUNTDOWN" just before the
    // emergency countdown screen starts.
    private BroadcastReceiver cancelEmergencyReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        // One-shot receiver: it unregisters itself and checkinInfoReceiver, so whichever of the two
        // broadcasts arrives first restarts monitoring and the other is not handled again until
        // both are registered anew.
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(cancelEmergencyReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(checkinInfoReceiver);

        System.out.println(">>>>>>> We are starting monitoring from broadcast >>>>>>>>>>>>>>>>");
        // Timer state is reset only when no timer is running and remainingMillis is negative; a running or
        // non-negative countdown is left in place and monitoring restarts on top of it.
        if (!checkinActive && remainingMillis < 0L) {
            resetTimerState();
        }
        // checkInMinuteCount is cleared before startMonitoring so the restart does not carry over
        // the previous count of minutes.
        checkInMinuteCount = 0L;
        // startMonitoring rebuilds the countdown runnables, clears the alert flags and posts the
        // tick when the check-in state calls for it.
        startMonitoring();
        LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: cancelEmergencyAlertBroadcastReceiver");
    }
};

    // Registered for "IF_CHECKIN" when the check-in-with-notes button opens the check-in screen;
    // it unregisters itself on first delivery, and resetCheckinTimer also unregisters it.
    private BroadcastReceiver cancelCheckinReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(cancelCheckinReceiver);
        // The extra key is matched exactly as written, so the sender must use the same spelling; a
        // missing extra counts as not cancelled.
        boolean checkinCancelled = intent.getBooleanExtra("CHECKIN_CANECLED", false);
        alertSent = false;
        // Acts when the check-in was not cancelled or when one was still required; a cancelled
        // check-in with nothing pending only clears alertSent.
        if (!checkinCancelled || checkInRequired) {
            // The running tick is removed before startMonitoring replaces countdownRunnable with a
            // new object, because removeCallbacks matches by identity and could not reach the old
            // one afterwards.
            countdownHandler.removeCallbacks(countdownRunnable);
            // Counts this check-in toward the Once or Twise limit tested in isTimerCheckinDue.
            checkinCount++;
            resetTimerState();
            // GPS tracking is stopped only while a check-in prompt is pending; the flag is
            // cleared first so this runs once per prompt.
            if (checkInPending) {
                checkInPending = false;
                if (locationService != null) {
                    locationService.stopGpsTracking();
                }
            }
            checkInRequired = false;
            checkInMinuteCount = 0L;
            startMonitoring();
            LogFacade.logWithContext(MonitoringActivity.this,
                    "MonitoringActivity :: cancelCheckinBroadcastReceiver : resetting countdown timer");
        }
    }
};

    // Registered for "IF_CHECKIN_INFO" by the pending-countdown, silent, emergency and missed
    // check-in paths. On delivery it unregisters itself and both cancel receivers, so only one
    // receiver handles the outcome.
    private BroadcastReceiver checkinInfoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(cancelEmergencyReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(cancelAlertReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(checkinInfoReceiver);
        // A missing extra reads as false, which takes the branch that keeps a running countdown.
        boolean shouldRestartTimer = intent.getBooleanExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
        // Any alert still active on the handler is acknowledged before monitoring restarts.
        if (alertHandler.getActiveAlertType() != AlertConstants.AlertType.kAlertTypeNone)
        {
            alertHandler.acknowledgeAlert();
        }

        // With a restart requested, a fresh interval starts whatever state the old countdown was
        // in.
        if (shouldRestartTimer) {
            // The null checks cover a delivery after cancelTimers, which sets countdownRunnable to
            // null.
            if (countdownHandler != null && countdownRunnable != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
            }
            resetTimerState();
            if (checkInPending) {
                checkInPending = false;
                if (locationService != null) {
                    locationService.stopGpsTracking();
                }
            }
            LogFacade.logWithContext(MonitoringActivity.this,
                    "MonitoringActivity :: alertCheckinBroadcast : resetting countdown timer");
            checkInMinuteCount = 0L;
            startMonitoring();
        } else {
            // A running or non-negative countdown is kept and only checkinAck is reset to "false";
            // otherwise the timer state is reset.
            if (checkinActive || remainingMillis >= 0L) {
                checkinAck = "false";
            } else {
                resetTimerState();
            }
            checkInMinuteCount = 0L;
            startMonitoring();
        }
    }
};

    // Registered with checkinInfoReceiver in navigateToPendingCountdown for
    // "IF_CANCEL_PENDING_ALERT_WHILE_COUNTDOWN".
    private BroadcastReceiver cancelAlertReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregisters itself and checkinInfoReceiver, so only one of the two restarts monitoring
        // for a given countdown.
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(cancelAlertReceiver);
        LocalBroadcastManager.getInstance(MonitoringActivity.this).unregisterReceiver(checkinInfoReceiver);
        // The pending alert is acknowledged on the handler before monitoring restarts.
        alertHandler.acknowledgeAlert();
        System.out.println(">>>>>>> We are starting monitoring from broadcast >>>>>>>>>>>>>>>>");
        if (!checkinActive && remainingMillis < 0L) {
            resetTimerState();
        } else {
            checkinAck = "false";
        }
        checkInMinuteCount = 0L;
        startMonitoring();
        LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: cancelPendingCountdownBroadcastReceiver");
    }
};

    // Blinks the bluetooth button and reschedules itself while the blink handler is set
    private Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run first shows the inactive image; the timer below switches to the completed
            // image one second later while polling continues, so the button alternates on a
            // 1.5-second cycle.
            bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.duo_bluetooth_inactive, null));
            // A fresh Timer for each run, since each is cancelled after its only task.
            final Timer blinkTimer = new Timer();
            blinkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The one-shot timer ends its thread once its task has run.
                    blinkTimer.cancel();
                    // java.util.Timer runs its task on its own thread, so the image change is
                    // moved to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While polling is active the second phase shows the completed image;
                            // once polling has stopped, the image follows whether the device is
                            // linked.
                            if (bluetoothHandler != null) {
                                bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.duo_bluetooth_completed, null));
                            } else if (uartService != null && uartService.isDeviceLinked()) {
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
            // Setting bluetoothHandler to null is what ends the loop; the next run does not
            // repost itself.
            if (bluetoothHandler != null) {
                bluetoothHandler.postDelayed(bluetoothRunnable, 1500L);
            }
        }
    };

    // The action spinner can be used only while the programmable-key switch is on; it is called
    // once, after the switches are filled from settings.
    private void updateSpinnerEnabled() {
        if (programmableKeySwitch.isChecked())
        {
            programmableKeySpinner.setEnabled(true);
        } else {

            programmableKeySpinner.setEnabled(false);

        }
    }

    // Retry starts the find sequence again on the UI thread; cancel tells the device the alert is
    // acknowledged and clears the stored alert type.
    private void showRetryFindSosDialog() {

        alarmController.showRetryFindSosDialog(new RetryActions()
        {
            @Override
            public void onRetry()
            {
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
            public void onCancel()
            {
                sendAlertType(AlertConstants.AlertType.kAlertTypeAcknowledge);
                setAlertType(AlertConstants.AlertType.kAlertTypeNone);
            }
        });
    }

    private void setSwitchChecked(boolean enabled, Switch switchView) {

            switchView.setChecked(enabled);
    }

    // Undoes a hold-to-stop countdown that has started ticking: stops the timer and its task, puts
    // shutdownCounter back to 2 and restores the normal layout. When the countdown has not ticked
    // yet, only shutdownPressed is cleared.
    private void cancelShutdown() {
        shutdownPressed = false;
        if (shutdownCounterRunning) {
            LogFacade.logWithContext(this, "MonitoringActivity ::shutdown cancelled.");
            shutdownHandler.removeCallbacks(shutdownRunnable);
            // 2 is the starting value that onCreate also sets.
            shutdownCounter = 2;
            shutdownCounterRunning = false;
            if (checkinTimer != null) {
                checkinTimer.cancel();
                checkinTimer = null;
            }
            if (checkinTimerTask != null) {
                checkinTimerTask.cancel();
                checkinTimerTask = null;
            }
            // The layout changes go through runOnUiThread because this is also reached from alert
            // callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    primaryLayout.setVisibility(View.INVISIBLE);
                    overlayLayout.setVisibility(View.VISIBLE);
                    secondaryLayout.setVisibility(View.VISIBLE);
                    checkInButton.setEnabled(true);
                    infoText.setText("");
                }
            });
            // Without a network, the network-lost dialog or overlay is shown again after the
            // normal layout is restored.
            if (!NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
                handleNetworkLost();
            }
        }
    }

    // With showSettings true the configuration screen opens from the second button; with false it
    // opens from the first. onCreate passes true when push notifications are already on and false
    // when they are off.
    private void showPushNotificationDialog(boolean showSettings) {
        DialogHelper.showAlertDialog(
                MonitoringActivity.this,
                MonitoringActivity.this,
                String.valueOf(getText(R.string.allow_push_notification)),
                String.valueOf(getText(R.string.configure_push_notification_dialog)),
                String.valueOf(getText(R.string.allow_text)),
                String.valueOf(getText(R.string.do_not_allow_text)),
                new DialogCallback() {

                    @Override
                    public void onOk() {
                        DialogHelper.dismissSecondaryDialog();
                        if (!showSettings) {
                            Intent intent = new Intent(MonitoringActivity.this, ServerPushNotificationConfiguration.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onOption() {
                        DialogHelper.dismissSecondaryDialog();
                        if (showSettings) {
                            Intent intent = new Intent(MonitoringActivity.this, ServerPushNotificationConfiguration.class);
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    // Applies the semibold or regular font to each label of the settings panel; each id must exist
    // in the layout, since findViewById returns null for a missing one.
    private void applyTypefaces() {
        TextView sliderNameTxt = findViewById(R.id.sliderName);
        sliderNameTxt.setTypeface(getSemiboldFont());

        TextView autoCallTxt = findViewById(R.id.autoCallTxt);
        autoCallTxt.setTypeface(getSemiboldFont());

        TextView emergencyNoTxt = findViewById(R.id.emergencyNoTxt);
        emergencyNoTxt.setTypeface(getSemiboldFont());

        TextView manualCheckTxt = findViewById(R.id.txtManualCheckin);
        manualCheckTxt.setTypeface(getSemiboldFont());

        TextView checkinTimerTxtID = findViewById(R.id.checkinTimerTxtID);
        checkinTimerTxtID.setTypeface(getSemiboldFont());

        TextView automaticCheckTxt = findViewById(R.id.txtCheckinGPSMotion);
        automaticCheckTxt.setTypeface(getSemiboldFont());

        TextView gpsCutTxtID = findViewById(R.id.gpsCutOffTxtID);
        gpsCutTxtID.setTypeface(getSemiboldFont());

        TextView tvHeading = findViewById(R.id.txtMonitoringTitle);
        tvHeading.setTypeface(getSemiboldFont());

        TextView txtSubtitle = findViewById(R.id.txtMonitoringSubject);
        txtSubtitle.setTypeface(getRegularFont());

        TextView txtTabDuoBatteryTitle = findViewById(R.id.txtTabViewDuoBatteryTitle);
        txtTabDuoBatteryTitle.setTypeface(getSemiboldFont());

        TextView txtTabDuoBatteryDetails = findViewById(R.id.txtTabDuoBatteryDetails);
        txtTabDuoBatteryDetails.setTypeface(getRegularFont());

        TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoBatteryLearnMore);
        txtTabDuoBatteryLearnMore.setTypeface(getRegularFont());

        TextView txtTabDuoTitle = findViewById(R.id.txtTabViewTitle);
        txtTabDuoTitle.setTypeface(getSemiboldFont());

        TextView txtTabDuoDetails = findViewById(R.id.txtTabDuoDetails);
        txtTabDuoDetails.setTypeface(getRegularFont());

        TextView txtTabDuoLearnMore = findViewById(R.id.txtTabDuoLearnMore);
        txtTabDuoLearnMore.setTypeface(getRegularFont());

        TextView txtProgrammableTitle = findViewById(R.id.txtProgramableKey);
        txtProgrammableTitle.setTypeface(getSemiboldFont());

        TextView txtActionTriggered = findViewById(R.id.actionTriggred);
        txtActionTriggered.setTypeface(getSemiboldFont());
    }

    // The dialog dismisses itself two seconds later through the shared scheduler; nothing else
    // keeps a reference to it.
    private void showNetworkLostDialog() {
        final Dialog dialog = createAlertDialog(MonitoringActivity.this.getClass().getName(),
                DialogType.LMDefaultDialog,
                AndroidUtility.getStringResource(R.string.error, getApplicationContext()),
                AndroidUtility.getStringResource(R.string.network_connection_lost, getApplicationContext()),
                null, null, true, true);

        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        scheduler.schedule(closeTask, 2L, TimeUnit.SECONDS);
    }

    /**
     * Initialize Main Widgets Views
     */
    private void initMainViews() {
        // Views are looked up first because the rest of this method, and startMonitoring in
        // onCreate, use them; statusText, slider and checkInButton must be set before
        // startMonitoring runs.
        watchConnectionIcon = findViewById(R.id.watch_connection);
        uiComponentsLayout = findViewById(R.id.uiComponentsId);
        batteryImage = findViewById(R.id.duoBatteryStatusId);
        duoImage = findViewById(R.id.duoBluetoothIvId);
        networkStatusIcon = findViewById(R.id.ivNetworkActive);
        duoIconImage = findViewById(R.id.duoBluetoothIvConId);
        powerPanel = findViewById(R.id.tab_monitoring_view);
        batteryPanel = findViewById(R.id.tab_duo_battery_view);
        bluetoothPanel = findViewById(R.id.tab_duo_view);
        powerLayout = findViewById(R.id.tabPannel);
        // Only the battery panel is hidden here; the whole tab panel slides away two seconds later
        // through scheduleInitialSlide.
        batteryPanel.setVisibility(View.GONE);
        actionButton = findViewById(R.id.btnTabStopMonitoring);
        startMonitoringButton = findViewById(R.id.btnTabStartMonitoring);
        connectDeviceButton = findViewById(R.id.btnTabConnectDevice);
        overlayLayout = findViewById(R.id.overlay_of_drop);
        connectDeviceButton.setOnClickListener(this);
        startMonitoringButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        bluetoothButton = findViewById(R.id.tabBtnBluetooth);
        batteryButton = findViewById(R.id.tabBtnBattery);
        Button powerButton = findViewById(R.id.tabBtnPower);

        bluetoothButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);
        TextView monitoringLearnMore = findViewById(R.id.txtTabDuoLearnMore);
        TextView batteryLearnMore = findViewById(R.id.txtTabDuoBatteryLearnMore);
        monitoringLearnMore.setOnClickListener(this);
        batteryLearnMore.setOnClickListener(this);
        showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        hideAnimation.setAnimationListener(this);
        showAnimation.setAnimationListener(this);
        uiComponentsLayout.setOnClickListener(this);
        // Key "disconnected" holds the stored connection flag read into fduConnected.
        fduConnected = PreferenceStore.getBoolean(this, "disconnected", false);
        updateBatteryIcon(fduBatteryLevel);
        // Falls back to the default device address when nothing was stored under "fduAdress".
        if (fduAddress == null || fduAddress.equalsIgnoreCase("")) {
            fduAddress = PreferenceStore.getString(this, "defaultdeviceaddress", "");
        }

        // Icons start in the searching state until onDuoConnected switches them.
        updateConnectionIcons(false);
        networkStatusIcon.setOnClickListener(this);
        LinearLayout linearLayout = findViewById(R.id.btnStopLiner);
        checkInButton = findViewById(R.id.btnStop);
        checkInButton.setText("");
        redComponentView = findViewById(R.id.redComponentView);
        slider = findViewById(R.id.seekEmergency);
        this.statusText = this.findViewById(R.id.txtTimer);
        findViewById(R.id.btnCheckinWithNotes).setOnClickListener(this);
        findViewById(R.id.btnSetTimerButton).setOnClickListener(this);
        slider.setSliderUnlockListener(this);
        slider.setRedComponentView(this.redComponentView);

        // The UART service, its receiver and therefore alertHandler exist only on devices with
        // Bluetooth LE.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bindUartService();
        }
        applyMainTypefaces();
        updateTabButtons();
        updateMonitoringViews();
        Button powerStartButton = findViewById(R.id.tabBtnPower);
        powerStartButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_completed_active, null));
        // A touch on the overlay slides the tab panel up unless the stop button is being held;
        // returning false lets the touch reach other views.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!shutdownPressed) {
                    powerLayout.startAnimation(hideAnimation);
                    overlayLayout.setEnabled(false);
                }
                return false;
            }
        });
        // Hides the tab panel after two seconds unless the stop button is held by then.
        scheduleInitialSlide();
    }



    // Fires a low-battery notification for the button. Levels 10 to 20 give the yellow one and
    // levels under 10 the red one; 10 itself matches the first test. For example 15 or 10 gives
    // yellow, 9 gives red and 21 gives none.
    private void checkSosBattery() {
        int sosBattery = PreferenceStore.getInt(this, "sos_battery_level", 100);
        if (sosBattery >= 10 && sosBattery <= 20) {
            ActivityLauncher.fireSosYellowBattery(this, this.getClass());
        } else if (sosBattery <= 10) {
            ActivityLauncher.fireSosRedBattery(this, this.getClass());
        }
    }

    // Fills the settings panel from AppSettings as a read-only display: the inputs are disabled
    // and a tap on the panel shows a message that settings cannot be changed here.
    private void initSettingsViews() {
        manualCheckinSwitch = findViewById(R.id.toggleManualCheckin);
        emergencyAlarmSwitch = findViewById(R.id.toggleEmergencyAlarmBtn);
        emergencyNumberSwitch = findViewById(R.id.toggleEmergencyNumber);
        gpsCheckinSwitch = findViewById(R.id.toggleGPSCheckin);
        silentAlarmSwitch = findViewById(R.id.toggleSilentenableAlarmBtn);
        fallDetectSwitch = findViewById(R.id.toggleFallDetecBtn);
        noMotionSwitch = findViewById(R.id.toggleNoMotionBtn);
        visualAlarmSwitch = findViewById(R.id.toggleVisualAlarmBtn);
        audibleAlarmSwitch = findViewById(R.id.toggleAuidbleAlarmBtn);
        vibrationSwitch = findViewById(R.id.toggleVibrationBtn);
        gpsCutoffInput = findViewById(R.id.gpsCutoffEdtxtID);
        checkinTimeInput = findViewById(R.id.checkinTimeEdText);
        emergencyNumberInput = findViewById(R.id.emergencyNoEdText);
        noMotionTimeoutInput = findViewById(R.id.noMotionTimeOutEdText);
        noMotionSensitivityInput = findViewById(R.id.noMotionSensitivityEdText);
        programmableKeySwitch = findViewById(R.id.toggleProgramableKeyId);
        gpsCutoffInput.setText(String.valueOf(AppSettings.getInstance().getCutoffSpeed()));
        // The setting is stored in seconds and shown in minutes by integer division; 900 shows as
        // 15 and 90 as 1.
        checkinTimeInput.setText(String.valueOf((AppSettings.getInstance().getCheckinTimerValue() / 60)));
        updateGpsCheckinSwitch(AppSettings.getInstance().isGpsMotionOn());
        updateEmergencyNumberSwitch(AppSettings.getInstance().isEmergencyEnabled());
        checkinTimeInput.setEnabled(false);
        manualCheckinSwitch.setChecked(AppSettings.getInstance().isManualCheckinOn());
        emergencyAlarmSwitch.setChecked(AppSettings.getInstance().isEmergencyOn());
        programmableKeySpinner = findViewById(R.id.programableKeyInfoSpinID);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.programable_key_action_list, R.layout.spinner_item_configuration_layout);
        programmableKeySpinner.setAdapter(adapter);
        setSwitchChecked(AppSettings.getInstance().isManualCheckinOn(), manualCheckinSwitch);
        setSwitchChecked(AppSettings.getInstance().isSilentAlarmEnabled(), silentAlarmSwitch);
        setSwitchChecked(AppSettings.getInstance().isFallDetectionEnabled(), fallDetectSwitch);
        setSwitchChecked(AppSettings.getInstance().isNoMotionEnabled(), noMotionSwitch);
        setSwitchChecked(AppSettings.getInstance().isVisualAlarmEnabled(), visualAlarmSwitch);
        setSwitchChecked(AppSettings.getInstance().isAudibleAlertsOnFlag(), audibleAlarmSwitch);
        setSwitchChecked(AppSettings.getInstance().isAlarmVibrationEnabled(), vibrationSwitch);
        setSwitchChecked(AppSettings.getInstance().isProgrammableKeyEnabled(), programmableKeySwitch);
        noMotionTimeoutInput.setText("" + AppSettings.getInstance().getNoMotionTimeout());
        noMotionSensitivityInput.setText("" + AppSettings.getInstance().getMotionSensitivity());
        disableNoMotionFields();
        updateSpinnerEnabled();
        applyTypefaces();
        // The spinner position is found by matching the stored action text against the adapter's
        // entries.
        ArrayAdapter myAdap = (ArrayAdapter) programmableKeySpinner.getAdapter();
        int spinnerPosition = myAdap.getPosition(AppSettings.getInstance().getAlertForProgrammableKey());
        programmableKeySpinner.setSelection(spinnerPosition);
        findViewById(R.id.parentLayoutId).setClickable(true);
        findViewById(R.id.parentLayoutId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtility.showAlertDialog(MonitoringActivity.this, null, AndroidUtility.getStringResource(R.string.settings_cannot_changed, getApplicationContext()),
                        AndroidUtility.getStringResource(R.string.okay, getApplicationContext()), false);
            }
        });

        // Starts listening for call state, with this activity as the handler given to the
        // constructor; releaseResources detaches it.
        callStateListener = new CallStateListener(this);
        callStateListener.startListening();
    }

    /**
     * Slides the tab panel up after two seconds unless shutdown was pressed.
     */
    private void scheduleInitialSlide() {
        // new Handler() binds to the calling thread's looper, the main looper when called from
        // onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!shutdownPressed) {
                    powerLayout.startAnimation(hideAnimation);
                    overlayLayout.setEnabled(false);
                }
            }
        }, 2000);
    }

    // Fall-detected and no-motion alerts are treated as related to each other.
    private boolean isRelatedAlert(AlertConstants.AlertType type) {
        // The same type as the current one counts as related.
        if (type == getAlertType()) {
            return true;
        }

        if (type == AlertConstants.AlertType.kAlertTypeNoMotion && getAlertType() == AlertConstants.AlertType.kAlertTypeFallDetected) {
            return true;
        }

        if (type == AlertConstants.AlertType.kAlertTypeFallDetected && getAlertType() == AlertConstants.AlertType.kAlertTypeNoMotion) {
            return true;
        }

        return false;
    }

    // Picks one of six layouts for the check-in area, testing in order: manual check-in the user
    // cannot configure, manual check-in with no timer, no manual check-in and no configuring, a
    // timer with its check-ins used up, an enabled timer, and otherwise an idle state. Only the
    // first, second and fifth post the tick. Because the manual tests come first, manual check-in
    // takes priority over any timer state.
    private void updateCheckinState(){
        // startMonitoring calls this on every restart, so the alert type is cleared each time.
        setAlertType(AlertConstants.AlertType.kAlertTypeNone);

        LogFacade.logWithContext(this,"MonitoringActivity :: startCountdown()");

        // An open progress dialog is cancelled and dismissed before the layout changes.
        if (isProgressShowing()) {
            onProgressCancelled();
            dismissProgress();
        }

        if (AppSettings.getInstance().isManualCheckIn() && !AppSettings.getInstance().isAllowUserToConfigure()) {
            // Posting, rather than running the tick here, lets the first tick run on the next turn
            // of the main loop after this layout is set.
            countdownHandler.post(countdownRunnable);
            // Tells the device the remaining time with the current acknowledgement flag, which
            // then goes back to "false".
            sendCheckinAck();
            findViewById(R.id.txtManualDisabled).setVisibility(View.GONE);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.countdown_required_to_check_in);
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnSetTimerButton)).setTypeface(getRegularFont());
            statusText.setVisibility(View.VISIBLE);
        }
        else if(AppSettings.getInstance().isManualCheckIn()
                && !(TimerConfig.getInstance().isTimerEnabled())
                && getTimerMode()==AlertConstants.TimerMode.TimerNone
                && !(timerEnabled)){
            countdownHandler.post(countdownRunnable);
            sendCheckinAck();
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.countdown_required_to_check_in);

            ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            findViewById(R.id.txtManualDisabled).setVisibility(View.GONE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.black_btn_selector, null));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextColor(getResources().getColor(R.color.white_color));
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btnSetTimerButton)).setText(R.string.change_timer);
            statusText.setVisibility(View.VISIBLE);
        }
        else if(!AppSettings.getInstance().isManualCheckIn() && !AppSettings.getInstance().isAllowUserToConfigure()) {
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.change_timer_desiable_decr);
            findViewById(R.id.txtManualDisabled).setVisibility(View.VISIBLE);
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.GONE);
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setText(getText(R.string.send_message));
            ((Button) findViewById(R.id.btnSetTimerButton)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.CENTER_HORIZONTAL);
            ((TextView) findViewById(R.id.txtCheckin)).setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            // The device is told that no timer is running.
            sendTimerOff();
        }
        else if(!isCheckinAllowed()){
            // Timer type and mode go back to none because the timer's check-ins are used up.
            resetTimerTypes();
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.LEFT);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.change_timer_desiable_decr);
            findViewById(R.id.txtManualDisabled).setVisibility(View.VISIBLE);
            setTimerType(AlertConstants.TimerType.kTimerTypeNone);
            findViewById(R.id.btnSetTimerButton).setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.black_btn_selector, null));
            ((Button) findViewById(R.id.btnSetTimerButton)).setText(R.string.set_timer);
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextColor(getResources().getColor(R.color.white_color));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setText(getText(R.string.send_message));
            statusText.setVisibility(View.GONE);
            // The server is told the timer finished.
            ConnectRequestManager.sendTextMessage(MonitoringActivity.this, MonitoringActivity.this, String.valueOf(getText(R.string.check_in_timer_completed)));
            LogFacade.logWithContext(this,"MonitoringActivity ::Check-in timer disabled");
            // Stored timer preferences are wiped so the finished timer is not picked up again.
            TimerPreferences.getInstance(LonerApplication.getAppContext()).clearAll();
            sendTimerOff();

            // Stop timer and clear info
            checkinActive = false;
            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacksAndMessages(null);
            }

            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }

        }
        else if(TimerConfig.getInstance().isTimerEnabled()){
            findViewById(R.id.btnSetTimerButton).setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.black_btn_selector, null));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextColor(getResources().getColor(R.color.white_color));
            ((Button) findViewById(R.id.btnSetTimerButton)).setText(R.string.change_timer);
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.countdown_required_to_check_in);
            findViewById(R.id.txtManualDisabled).setVisibility(View.GONE);
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            // A running timer gets the tick posted again and the device acknowledged.
            countdownHandler.post(countdownRunnable);
            sendCheckinAck();
            LogFacade.logWithContext(this,"MonitoringActivity :: Check in Timer disable");

        }
        else{
            // Idle layout: no tick is posted, the countdown text is hidden and the device is told
            // the timer is off.
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.LEFT);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.change_timer_desiable_decr);
            findViewById(R.id.txtManualDisabled).setVisibility(View.VISIBLE);
            setTimerType(AlertConstants.TimerType.kTimerTypeNone);
            ((Button) findViewById(R.id.btnSetTimerButton)).setText(R.string.set_timer);
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setText(R.string.send_message);
            findViewById(R.id.btnSetTimerButton).setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.black_btn_selector, null));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextColor(getResources().getColor(R.color.white_color));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.button_text_check_in_size));
            statusText.setVisibility(View.GONE);
            sendTimerOff();
        }

    }

	// Waits one second, then starts the service. From Android 8.0 (API 26) startForegroundService
	// is used, which requires the service to call startForeground soon after it starts.
	private void startForegroundServiceDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent serviceIntent = new Intent(MonitoringActivity.this, ForegroundService.class);
				serviceIntent.setAction("FOREGROUND");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(serviceIntent);
				} else {
					startService(serviceIntent);
				}
			}
		}, 1000);
	}

	// Actions handled by the WearableBroadcastReceiver registered in bindUartService; each string
	// must match the sender's action exactly.
	private static IntentFilter createMonitorFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blacklinegps.ACTION_GATT_CONNECTED");
		filter.addAction("com.blacklinegps.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.blacklinegps.ACTION_ALERT_RECIEVED");
		filter.addAction("com.blacklinegps.ACTION_ACKNOWLEDGE_RECIEVED");
		filter.addAction("com.blacklinegps.ACTION_BATTERY_MESSAGE_RECIEVED");
		filter.addAction("com.blacklinegps.ACTION_CHECK_IN");
		filter.addAction("com.blacklinegps.ACTION_MANUAL_CHECK_IN");
		filter.addAction("com.blacklinegps.ACTION_MONITOR_RECEIVE");
		filter.addAction("ACTION_WEARABLE_CONNECTED");
		filter.addAction("ACTION_WEARABLE_DISCONNECTED");
		filter.addAction("com.blacklinegps.ACTION_SOS_CONNECTION");
		filter.addAction("com.blacklinegps.ACTION_START_SOS_CONNECTION");
		filter.addAction("com.blacklinegps.ACTION_LOG_FIREBASE_EVENT");
		filter.addAction("com.blacklinegps.WATCH_ACTION_LOG_FIREBASE_EVENT");
		return filter;
	}


	// A zero delay runs resetMonitorTimer now; a nonzero delay asks the location service to call
	// it back later. resetMonitorTimer reports the state and calls this again, so the two form a
	// loop, and stopLocationMonitor cancels that callback timer.
	private void startMonitorTimer(long milliSeconds, final boolean stateChanged) {


		// With push notifications off no report is made and the loop does not start.
		if (!AppSettings.getInstance().isPushNotificationOn()) {

			return;
		}
		if (milliSeconds != 0)
		{
			// Without a bound location service a nonzero delay schedules nothing, which also ends
			// the loop.
			if (locationService != null) {
				locationService.startCallbackTimer(milliSeconds, new TimerCallback() {
					@Override
					public void onTimerFinished() {
						resetMonitorTimer(stateChanged);
					}
				});
			}
			LogFacade.log("Monitoring: Monitor timer start for duration " + milliSeconds);
		}
		else
		{
			resetMonitorTimer(stateChanged);
		}

	}


	// Resets the alert flags and the slider, then rebuilds both countdown runnables before
	// starting the timers. The runnables must exist before updateCheckinState posts them.
	private void startMonitoring()
	{
		// Clearing these flags lets the device handler send a new fall or no-motion alert in this
		// monitoring cycle.
		DuoMessageHandlerImpl.fallAlertSent = false;
		DuoMessageHandlerImpl.noMotionAlertSent = false;
		dismissProgress();
		ActivityLauncher.cancelAllNotifications();
		LonerApplication.setCurrentActivityClass(this.getClass());

		// Local listeners for "custom-event-name" are told that monitoring started again.
		Intent intent = new Intent("custom-event-name");
		// Send the broadcast
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


		alertSent = false;
		checkInRequired = false;
		// The screen receiver is unregistered here and registered again at the end, so repeated
		// calls do not stack registrations.
		unregisterScreenReceiver();
		setAlertType(AlertType.kAlertTypeNone);
		LogFacade.logWithContext(this, "MonitoringActivity :: startMonitoring() function");
		// Sends the status request to the server.
		ConnectRequestManager.sendStatus(this, this);
		// The emergency slider goes back to an empty track and is enabled.
		slider.setMax(100);
		slider.setProgress(0);

		// Check if the button is disabled
		if (!slider.isEnabled()) {
			// If the button is disabled, enable it
			slider.setEnabled(true);
		}

		checkInButton.setClickable(true);
		// Runs one second after the tick passes zero, and removes itself first so a second posting
		// does not run it again.
		countdownStopRunnable = new Runnable() {
			@Override
			public void run() {
				countdownHandler.removeCallbacks(countdownStopRunnable);
				if (NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
					// The prompt appears only while the silent countdown layout is hidden; a
					// running silent countdown goes first, and CountdownTask itself asks for the
					// check-in if the slider is released after the interval ran out.
					if (countdownLayout.getVisibility() == View.GONE){
						LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Timer expired... Calling check-in required");
						handleCheckinRequired(AndroidUtility.getStringResource(R.string.checkin_required, context));
					}
				} else {
					// Offline, the check-in is only marked as required and the device alerted;
					// onNetworkResumed shows the prompt when the network returns and the alert
					// type is none.
					checkInRequired = true;
					if (uartService != null) {
						uartService.sendAlertToDevice(AlertType.kAlertTypeCheckin);
					}
                }
			}
		};

		countdownRunnable = new Runnable() {
			@Override
			public void run() {
				lastTickTime = timeFormat.format(currentDate);
				checkinActive = true;

				// Reposting first keeps a one-second cadence; the posting is removed below when
				// the interval runs out.
				countdownHandler.postDelayed(countdownRunnable, timerInterval);
				String formatedTime;
				// Splits the time into hours, minutes and seconds. For 3725000 ms: 1 hour, 62 - 60
				// = 2 minutes, 3725 - 3720 = 5 seconds, shown as 01:02:05.
				if (remainingMillis > 0) {
					formatedTime = String.format(
							"%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(remainingMillis),
							TimeUnit.MILLISECONDS.toMinutes(remainingMillis)
									- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
							TimeUnit.MILLISECONDS.toSeconds(remainingMillis)
									- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis))
					);
				} else {
					formatedTime = "00:00:00";
				}

				timerText = formatedTime;
				statusText.setText(formatedTime);


				// One minute left: resume location updates
				if (remainingMillis / 1000 == 59) {
					if (locationService != null) {
						locationTracking = true;
						locationService.resumeLocationUpdates();
					}
				}
				// Once per elapsed minute, report the minute count to the connected device
				if(checkinMinutes != TimeUnit.MILLISECONDS.toMinutes(remainingMillis))
				{
					// Example: resetTimerState sets 15 from 900000 ms. The first tick shows
					// 00:15:00 and leaves 899000; the next tick sees 14 minutes, sends count 1 and
					// stores 14.
					checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
					checkInMinuteCount = checkInMinuteCount + 1;
					if(uartService != null) {
						uartService.sendCheckInConfiguration("/CHECK-TIME-MINUTE", String.valueOf(checkInMinuteCount), String.valueOf(remainingMillis));
					}
				}
				// Drops any sub-second remainder before subtracting one second; 899500 becomes
				// 899, then 898, then 898000.
				remainingMillis = remainingMillis / 1000;
				remainingMillis--;
				remainingMillis = remainingMillis * 1000;
				// Past zero the tick stops and countdownStopRunnable follows one second later.
				if (remainingMillis < 0) {
					checkinActive = false;
					countdownHandler.removeCallbacks(countdownRunnable);
					countdownHandler.postDelayed(countdownStopRunnable, 1000);
				}
				// For a timer set to end at a given time, the prompt comes when the minutes until
				// that time reach zero, whatever remainingMillis holds.
				if (DateUtils.getMinutesUntil(TimerConfig.getInstance().getSpecificTimeToCheckIn()) <= 0 && getTimerType() == AlertConstants.TimerType.kTimerTypeUntilSpecificTime) {
					if (NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
						if (countdownLayout.getVisibility() == View.GONE){
							statusText.setText("00:00:00");
							checkinActive = false;
							countdownHandler.removeCallbacks(countdownRunnable);
							// -1 marks the interval as run out for the paths that test
							// remainingMillis < 0.
							remainingMillis = -1;
							// Makes the prompt use the layout that offers turning the timer off.
							setTimerMode(AlertConstants.TimerMode.TimerSpecficTime);
							LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Timer expired... Calling check-in required");
							handleCheckinRequired(AndroidUtility.getStringResource(R.string.checkin_required, context));
						}
					} else {
						checkInRequired = true;
						// Offline, the device also gets the pending period for the check-in alert.
						sendMonitorInterval(AlertType.kAlertTypeCheckin);
						if (uartService != null) {
							uartService.sendAlertToDevice(AlertType.kAlertTypeCheckin);
						}
                    }

				}
			}
		};
		// Must come after both runnables exist, because updateCheckinState may post
		// countdownRunnable.
		updateCheckinState();
		// Registers only when the programmable key is enabled.
		registerScreenReceiver();
	}

	// Reports a state to the server as part of the monitor loop; with push notifications off
	// nothing is sent. A stored token equal to the text "null" means none is known, so the loop
	// stops and registration runs, which restarts the loop once it succeeds.
	private void callMonitorApi(final String state, final boolean stateChanged) {

		if (!AppSettings.getInstance().isPushNotificationOn()) {

			return;
		}
		if (AppSettings.getInstance().getFirebaseToken().equals("null")) {
			// Token registration process
			stopLocationMonitor();
			registerDevice();

		} else {
			LogFacade.logWithContext(this, "Monitor Api Call");
			// The request carries the state text, stored device id, token, interval minutes, app
			// version and language.
			MonitorRequest monitorRequest = new MonitorRequest();
			monitorRequest.setStatus(state);
			monitorRequest.setDeviceId(PreferenceStore.getString(this, "device_id", null));
			monitorRequest.setFcmToken(AppSettings.getInstance().getFirebaseToken());
			monitorRequest.setIntervalMinutes(AppSettings.getInstance().getPushNotificationTimer());
			monitorRequest.setAppVersion(AndroidUtility.getStringResource(R.string.version_no, LonerApplication.getAppContext()));
			monitorRequest.setLanguage(PreferenceStore.getString(this, "localeValue", "en"));

			apiClient.sendMonitor(
					AppSettings.getInstance().getAuthToken(),
					monitorRequest,
					new RegistrationListener() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onFail() {
							// A failed report stops the loop and registers the device again.
							LogFacade.log("MonitorActivity: monitor : Fcm token registration fail");
							stopLocationMonitor();
							registerDevice();
						}

						@Override
						public void onAuthFail() {
							LogFacade.log("MonitorActivity: monitor : Authentication token retry");
							// An authentication failure stops the loop and fetches a new access
							// token, whose success restarts the loop with a zero delay.
							stopLocationMonitor();
							fetchAccessToken("Monitor");
						}

						@Override
						public void onInvalidToken() {
							// An invalid token stops the loop without any retry.
							stopLocationMonitor();
						}
					});


		}

	}

	// Stops the foreground service that startForegroundServiceDelayed started.
	private void stopForegroundService() {

		Intent serviceIntent = new Intent(this, ForegroundService.class);
		stopService(serviceIntent);
	}

	// Cancels the location service's callback timer, ending the monitor loop until
	// startMonitorTimer runs again.
	private void stopLocationMonitor() {
		LogFacade.log("Monitoring: Monitor timer stop");
		if (locationService != null) {
			locationService.cancelCallbackTimer();
		}

	}

	// Records the alert type, registers the two receivers that decide how the pending countdown
	// ends, then stops every countdown source so nothing ticks meanwhile.
	private void navigateToPendingCountdown(AlertType alertType) {
		setAlertType (alertType);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				cancelAlertReceiver,
				new IntentFilter("IF_CANCEL_PENDING_ALERT_WHILE_COUNTDOWN"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				checkinInfoReceiver,
				new IntentFilter("IF_CHECKIN_INFO"));

		cancelTimers();

		LogFacade.logWithContext(this, "MonitoringActivity ::Navigating to pending countdown");
		if (locationService != null) {
			// The location service, when bound, sends its best location.
			locationService.sendBestLocationToServer();
		}
	}

	// Stops every countdown source: the Timer, both handlers, and their queued messages. It then
	// drops the runnables. After this call, startMonitoring must run again to rebuild the
	// runnables before a countdown can restart.
	private void cancelTimers ()
	{
		if (countdownTimer != null)
		{
			countdownTimer.cancel();
			countdownTimer = null;
		}

		if (countdownHandler != null) {
			countdownHandler.removeCallbacks(countdownRunnable);
			countdownHandler.removeCallbacks(countdownStopRunnable);
			countdownHandler.removeCallbacksAndMessages(null);
		}
		if (checkinHandler != null) {
			checkinHandler.removeCallbacks(checkinExpiryTask);
			checkinHandler.removeCallbacksAndMessages(null);
		}
		if(countdownRunnable != null){
			countdownRunnable = null;
		}
		if(countdownStopRunnable != null){
			countdownStopRunnable = null;
		}
		if(checkinExpiryTask != null){
			checkinExpiryTask = null;
		}
		checkinActive = false;
	}

	// Used when the silent alert has fired: registers checkinInfoReceiver so its outcome restarts
	// monitoring, hides the silent countdown, marks the alert as silent and stops every countdown
	// source.
	private void navigateToSilentScreen() {
		LogFacade.logWithContext(this, "MonitoringActivity ::silent countdown expired.navigate to silent screen.");

		LocalBroadcastManager.getInstance(this).registerReceiver(checkinInfoReceiver,
				new IntentFilter("IF_CHECKIN_INFO"));


		countdownLayout.setVisibility(View.GONE);
		// 4 restores the idle silent countdown value.
		countdownSeconds = 4;


		AppSettings.getInstance().isEmergencyOn();
		setAlertType(AlertType.kAlertTypeSilent);

		cancelTimers();
	}

	// checkInNeeded is set when the user answers a prompt while the timer still has check-ins due;
	// while it is set the "Active" report is skipped, but the next report is still scheduled.
	private void resetMonitorTimer(boolean stateChanged) {
		if (!checkInNeeded) {
			callMonitorApi("Active", stateChanged);
		}
		LogFacade.log("Monitoring: Monitor timer reset");
		startMonitorTimer(durationSeconds, false);
	}

	private void startPowerClickCountdown() {
		VibrationManager.restartVibration();

		// Runs at once and then every second. countdownTime starts at 2, so it logs one countdown
		// step and then finishes and cancels its timer on the second run.
		final Timer powerClickCountdownTimer = new Timer();
		final TimerTask powerClickCountdownTask = new TimerTask() {
			private int countdownTime = 2;

			@Override
			public void run() {


				countdownTime--;

				if (countdownTime <= 0) {
					powerClickCountdownTimer.cancel();
					VibrationManager.restartVibration();
					LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity ::PowerClickReceiver :: countdown finished");
					NetworkUtils.isNetworkConnected(MonitoringActivity.this);
				} else {
					LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity ::PowerClickReceiver :: countdown = " + countdownTime);

				}
			}
		};

		powerClickCountdownTimer.scheduleAtFixedRate(powerClickCountdownTask, 0, timerInterval);
	}
	// Both alarm helpers do nothing when phone alarm audio is off, so callers need not test the
	// setting themselves.
	private void startAlarmIfEnabled() {
		if (phoneAlarmAudioEnabled) {
			SoundManager.playCheckInSound();
		}
	}

	private void stopAlarmIfEnabled() {
		if (phoneAlarmAudioEnabled) {
			SoundManager.stopSound();

		}
	}

	// isCheckinAllowed is read before the restart, because the restart resets the countdown that it
	// checks.
	private void requestCheckIn() {
		checkinAlert = isCheckinAllowed();
		completeCheckin();
		if (checkinAlert) {
			ConnectRequestManager.sendStatus(this, this);
			// The message text depends on the connected device type.
			if(DuoConnectionHandler.getDeviceType() == DeviceType.kVbttnBleDevice) {
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_sos_button_require)));
			} else {
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_duo_require)));
			}
		}
	}

	// The first unauthorized broadcast closes every screen, sets accessDenied and leaves through
	// returnToStartupScreen; later ones do nothing while accessDenied stays set. onError sends
	// this broadcast for an access_denied reply.
	private void registerUnauthorizedReceiver() {
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!accessDenied) {
					closeAllScreens();
					accessDenied = true;
					returnToStartupScreen();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION UNAUTHORIZED ACCESS");

		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
	}

	// With a prompt open, the power key answers it like the OK button and then runs a short
	// vibration countdown; with none, the tick is stopped and checkinFromPowerKey records a
	// check-in directly.
	private void handlePowerKeyCheckIn() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
			checkinAlert = isCheckinAllowed();
			completeCheckin();
			if (checkinAlert) {
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_power_key_require)));
			}

			startPowerClickCountdown();
		} else {
			countdownHandler.removeCallbacks(countdownRunnable);
			checkinFromPowerKey();
		}
	}

	// A wear acknowledgement counts only while the prompt is showing; with no prompt the call does
	// nothing.
	private void handleWearCheckIn() {
		if (dialog != null && dialog.isShowing()) {
			checkinAlert = isCheckinAllowed();
			completeCheckin();
			if (checkinAlert) {
				ConnectRequestManager.sendStatus(this, this);
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_wear_button_require)));
			}
		}
	}

	// An acknowledgement from the device clears the handler's alert, then finishes a phone
	// check-in or closes a find-button alert depending on the stored alert type; other types are
	// only acknowledged.
	private void registerDuoAckReceiver() {
		alertReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				alertHandler.acknowledgeAlert();
				alertHandler.setCurrentAlertType(AlertType.kAlertTypeNone);

				if (getAlertType() == AlertType.kAlertTypeCheckin){
					LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Phone check in Acknowledge received");
					requestCheckIn();
				} else if (getAlertType() == AlertType.kAlertTypeSosFind) {
					sendAlertType(AlertType.kAlertTypeAcknowledge);
					setAlertType(AlertType.kAlertTypeNone);
				}
			}
		};

		IntentFilter alertIntentFilter = new IntentFilter();
		alertIntentFilter.addAction("ACTION_DUO_ACKNOWLWEDGEMENT_RECIEVED");
		LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertIntentFilter);
	}

	// A platform receiver for power-save changes that calls back through onPowerSaveModeDetected;
	// releaseResources unregisters it.
	private void registerPowerSaveReceiver() {
		powerSaveReceiver = new PowerSaveReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		registerReceiver(powerSaveReceiver, filter);
	}

	// Sets the active battery tab image and text from the stored button level, with the thresholds
	// of checkSosBattery: 10 to 20 yellow, under 10 red, above 20 green. The default 100 gives
	// green.
	private void updateBatteryStatus()
	{
		int batteryPercentage = PreferenceStore.getInt(this, "sos_battery_level", 100);
		if(batteryPercentage >= 10 && batteryPercentage <= 20)
		{
			// yellow
			batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_conserve_active, null));
			TextView txtBatteryDetails = findViewById(R.id.txtTabDuoBatteryDetails);
			txtBatteryDetails.setText(getResources().getString(R.string.sos_yellow_battery_status));
		}
		else if(batteryPercentage <= 10)
		{
			// red
			batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_low_active, null));
			TextView txtBatteryDetails = findViewById(R.id.txtTabDuoBatteryDetails);
			txtBatteryDetails.setText(getResources().getString(R.string.sos_red_battery_status));
		}
		else
		{
			//Green
			batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_completed_active, null));
			TextView txtBatteryDetails = findViewById(R.id.txtTabDuoBatteryDetails);
			txtBatteryDetails.setText(getResources().getString(R.string.sos_green_battery_status));
		}
	}



	// Wear acknowledgements are ignored unless a prompt is pending; the flag is cleared
	// afterwards, so a repeated acknowledgement does nothing.
	private void registerWearAckReceiver() {
		wearAckReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (checkInPending) {
					LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: check in via Android wearable");
					handleWearCheckIn();
					checkInPending = false;
				}
			}
		};

		IntentFilter wearAckFilter = new IntentFilter();
		wearAckFilter.addAction("ACTION_WEAR_ACKNOWLWEDGEMENT_RECIEVED");
		LocalBroadcastManager.getInstance(this).registerReceiver(wearAckReceiver, wearAckFilter);
	}

	// Unregisters the three one-shot receivers; LocalBroadcastManager ignores a receiver that is
	// not registered, so repeating this has no further effect.
	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelEmergencyReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(checkinInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelAlertReceiver);
	}

	// Picks the image for a level: 75..100, 50..74, 20..49, and anything else the lowest. For
	// example 74 gives 50..74, 19 gives the lowest and so does 200. setConnectedDuoDrawable then
	// also shows the device as connected.
	private void updateBatteryIcon(int batteryPercentage) {

		if (batteryPercentage >= 75 && batteryPercentage <= 100) {
			batteryDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_75_100, null);
		} else if (batteryPercentage >= 50 && batteryPercentage <= 74) {
			batteryDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_50_74, null);
		} else if (batteryPercentage >= 20 && batteryPercentage <= 49) {
			batteryDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_20_49, null);
		} else {
			batteryDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_0_19, null);
		}

		setConnectedDuoDrawable(batteryDrawable);
	}
    // Static, so the drawables come from the application context's resources; the connected state
    // reuses the drawable that updateBatteryIcon(int) chose last.
    public static void updateConnectionIcons(boolean connected) {

        if (connected) {

            duoImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_connected, null));
            duoIconImage.setImageDrawable(ResourcesCompat.getDrawable(
                    LonerApplication.getAppContext().getResources(),
                    R.drawable.duo_icon_connected, null));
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

    // Inactive battery tab image for the button level, with the thresholds of updateBatteryStatus.
    private void updateBatteryIcon() {
        int batteryLevel = PreferenceStore.getInt(this,
                "sos_battery_level", 100);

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
    // Opens the check-in prompt and starts its expiry. It resets the minute counts, replaces any
    // open prompt, marks the check-in pending, counts it, sets the alert type and tells the
    // device. OK completes the check-in; if the pending period passes unanswered, the expiry task
    // moves to the missed check-in flow.
    private void showCheckinDialog(String message) {
        checkinMinutes=0;
        checkInMinuteCount=0;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // checkinAlert marks a prompt in progress; the answer paths later overwrite it with the
        // timer test.
        checkinAlert = true;
        checkInPending = true;
        alarmController.dismissDialog();
        checkinAlertDismissed = false;
        checkinCount++;
        setAlertType(AlertType.kAlertTypeCheckin);
        // The device gets the pending period for the check-in alert.
        sendMonitorInterval(AlertType.kAlertTypeCheckin);
        if (uartService != null) {
            // The device's motion detector is released while the prompt is open.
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
        // A timer set to end at a given time uses the layout with the turn-off choice.
        if(getTimerMode() == TimerMode.TimerSpecficTime) {
            dialog.setContentView(R.layout.checkin_alert_and_turn_off);
        }
        else
        {
            dialog.setContentView(R.layout.checkin_alert_dialog_layout);
        }
        Button okButton = dialog.findViewById(R.id.customDialogOk);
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

                    // Read before completeCheckin so the value reflects the timer state at the
                    // moment the user answered, deciding whether the extra message is sent below.
                    checkInNeeded=isCheckinAllowed();
                    dialog.dismiss();
                    completeCheckin();

                    // Slider progress and thumb both go back to the start after the answer.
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

        // The prompt is shown only when the activity is not finishing and the dialog is not
        // already up.
        if (dialog != null && !MonitoringActivity.this.isFinishing()
                && !dialog.isShowing()) {
            dialog.show();


            // An open general alert dialog is closed so it does not sit over the prompt; an
            // IllegalArgumentException from its window is logged and ignored.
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

         // In the background a notification is raised as well: the turn-off one for a
         // specific-time timer, the check-in one otherwise.
         if(getTimerMode() == TimerMode.TimerSpecficTime) {
            if (DuoFlowHandler.getAppState() == AlertConstants.AppState.BackgroundState) {
                ActivityLauncher.fireTurnOffNotification(this, MonitoringActivity.this.getClass());
            }
        }
        else {
            if (DuoFlowHandler.getAppState() == AlertConstants.AppState.BackgroundState) {
                ActivityLauncher.fireCheckinRequired(this, MonitoringActivity.this.getClass());
            }
        }
        // During a call the prompt is silent and has no vibration.
        if (!callOngoing){
            VibrationManager.startRepeatingVibration();
            startAlarmIfEnabled();
        }

        // Stored in seconds; 30 becomes 30000 ms.
        long pendingCheckinTimerValue = AppSettings.getInstance()
                .getPendingCheckinTimerValue() * 1000L;

        // An expiry left from an earlier prompt is removed before the handler is replaced.
        if (checkinHandler != null) {
            checkinHandler.removeCallbacks(checkinExpiryTask);
            checkinHandler.removeCallbacksAndMessages(null);
        }
        // Runs on the main thread, as the countdown does: the missed check-in flow it starts shows
        // screens and adds to ConnectRequestManager's pending requests, which the server's replies
        // change on the main thread.
        checkinHandler = new Handler(Looper.getMainLooper());
        // Dismisses the prompt and, if an instance still exists, moves to the missed check-in flow.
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
        // During a call no expiry is scheduled and the alert type is cleared; onPhoneCallEnded
        // restarts the expiry if the interval ran out.
        if (!callOngoing)
            checkinHandler.postDelayed(checkinExpiryTask,
                pendingCheckinTimerValue);
        else
            setAlertType(AlertType.kAlertTypeNone);
    }

    // Stores the drawable for updateConnectionIcons and shows the connected device image.
    private static void setConnectedDuoDrawable(Drawable drawabale) {
        batteryDrawable = drawabale;
        batteryImage.setImageDrawable(drawabale);
        duoImage.setImageDrawable(ResourcesCompat.getDrawable(
                LonerApplication.getAppContext().getResources(),
                R.drawable.duo_connected, null));
    }
    // Posts the existing expiry task again for the pending period and tells the device the pending
    // count; a prompt must have built the task and handler first. After completeCheckin the task
    // finds checkinAlertDismissed set, so handleMissedCheckin does nothing when it runs.
    private void restartCheckinTimer() {
        long duration = AppSettings.getInstance()
                .getPendingCheckinTimerValue() * 1000L;

        if (checkinExpiryTask != null && checkinHandler != null) {
            checkinHandler.postDelayed(checkinExpiryTask, duration);
            sendPendingCountdown(AlertType.kAlertTypeCheckin);
        }
    }

    // Puts the non-active tab images in place for the connection state; updateTabState and
    // updateTabSelection then mark the visible tab as active.
    private void updateTabButtons() {
        Button powerButton = findViewById(R.id.tabBtnPower);
        /* power panel */

        powerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.start_monitoring_completed, null));

        // While the device is connected, the tabs show completed images; a DUO BLE
        // device always shows the full battery image and other devices use the stored level.
        if (uartService != null && uartService.isDeviceConnected()) {

            if (DuoConnectionHandler.getDeviceType() == DeviceType.kDueBleDevice) {
                batteryButton.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_battery_completed, null));
            } else {
                updateBatteryIcon();
            }

            bluetoothButton.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.duo_bluetooth_completed, null));
        }  else {
            // While the blink loop runs, the bluetooth image is left alone so the blink is not
            // overwritten.
            if (bluetoothHandler == null)
                bluetoothButton.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_bluetooth_inactive, null));

            batteryButton.setBackground(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.duo_battery_inactive, null));
        }
    }


    // Turns an unanswered prompt into a missed check-in, at most once per prompt. Notifications
    // and both timers stop first; a GPS speed above the cutoff counts as the check-in instead of
    // raising an alert.
    private void handleMissedCheckin() {
        if (!checkinAlertDismissed) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            checkinAlertDismissed = true;
            ActivityLauncher.cancelCheckinNotification();
            ActivityLauncher.cancelTurnOffNotification();
            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }

            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacksAndMessages(null);
            }
            boolean checkinChecked = checkInViaGpsSpeed(AlertKind.MissCheckin);

            if (!checkinChecked) {
                // Only a miss not answered by speed stops every timer and raises the missed
                // check-in alert.
                cancelTimers();
                VibrationManager.finishVibration();

                onAlertTriggered(AlertType.kAlertTypeMissedCheckin);
            }
            checkInPending = false;
        }
    }


    // Used when a call starts: the prompt stays on screen, but the alert type is cleared and its
    // expiry removed, so the call does not run into a missed check-in.
    private void cancelCheckinDialog() {

        if (dialog != null && dialog.isShowing()) {
            setAlertType(AlertType.kAlertTypeNone);

            if (checkinHandler != null && checkinExpiryTask != null)
                checkinHandler.removeCallbacks(checkinExpiryTask);
        }
    }

 // Restores a full interval. For example 900 seconds gives 900000 ms and 15 minutes. Resetting the
 // minute count to 0 restarts the next deadline.
 private void resetTimerState() {

        remainingMillis = checkinIntervalSeconds * 1000L;
        checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
     checkInMinuteCount =  0;
        // The next sendCheckinAck reports the reset with "true".
        checkinAck = "true";
    }
    // True while any alert screen instance exists: alert state, silent alert, missed check-in or
    // emergency.
    private  boolean isAlertActivityShowing() {
        return AlertStateActivity.getInstance() != null
                || SilentAlertActivity.getCurrent() != null
                || MissedCheckinActivity.getActiveInstance() != null
                || EmergencyAlertActivity.getInstance() != null;
    }

    // Marks the tab of the visible panel as active, testing battery, then Bluetooth, then power;
    // the stop action button is shown only on the power panel.
    private void updateTabState() {

        if (batteryPanel.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.GONE);

            if (uartService != null && uartService.isDeviceConnected()) {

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


            if (uartService != null && uartService.isDeviceConnected()) {
                bluetoothButton.setBackground(ResourcesCompat.getDrawable(
                        getResources(),
                        R.drawable.duo_bluetooth_completed_active, null));
            }  else {
                bluetoothButton.setBackground(ResourcesCompat.getDrawable(
                        getResources(), R.drawable.duo_bluetooth_active, null));
            }
        } else if (powerPanel.getVisibility() == View.VISIBLE) {
            Button powerButton = findViewById(R.id.tabBtnPower);
            powerButton
                    .setBackground(ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.start_monitoring_completed_active,
                            null));
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    // An acknowledged emergency screen makes the result false even if a silent alert screen also
    // exists. For example silent present and emergency acknowledged gives false; silent present
    // and no emergency gives true.
    private boolean isSilentOrEmergencyAlertActive() {
        boolean flag = SilentAlertActivity.getCurrent() != null
                || EmergencyAlertActivity.getInstance() != null;
        if (EmergencyAlertActivity.getInstance() != null
                && EmergencyAlertActivity.getInstance().acknowledged) {

            flag = false;
        }
        return flag;
    }


    // Stops monitoring and finishes with result code 1000. The result carries "isNetworkOff" and
    // "isLocationTurnedOff" when those hold, and either "access_denied" or "log_off", never both,
    // depending on accessDenied.
    private void returnToStartupScreen() {

        LogFacade.logWithContext(this, "MonitoringActivity :: returnToStartupScreen() method");
        VibrationManager.restartVibration();
        if (NetworkUtils.isNetworkConnected(this)) {
            AndroidUtility.placeholder("Location for LOGOFF");
            if (locationService != null) {
                locationService.sendBestLocationToServer();
            }
        }
        // The monitor loop and foreground service stop before the result is built.
        stopLocationMonitor();
        locationTracking = true;
        stopForegroundService();



        Intent intent = new Intent();
        boolean logoff = true;

        if (!NetworkUtils.isNetworkConnected(this)) {
            intent.putExtra("isNetworkOff", true);
        }

        if (!AndroidUtility.isLocationEnabled(this)) {
            ActivityLauncher.fireLocationOff(LonerApplication.getAppContext(),StartupActivity.class);
            intent.putExtra("isLocationTurnedOff", true);
        }

        // Denied access replaces the log-off extra.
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

    // Counts a check-in or alert as answered when GPS speed checks are on, the location service is
    // bound and the current speed is above the cutoff; a cutoff of 10 and a speed of 12 km/h
    // count, exactly 10 does not. When it counts, the device is acknowledged, motion state is
    // cleared, a message for the kind is sent and the acknowledgement dialog follows; an exception
    // there is printed and true is still returned.
    private boolean checkInViaGpsSpeed(AlertKind kind) {
        boolean checkinChecked = false;
        if (gpsCheckEnabled) {
            if (locationService != null) {
                LogFacade.logWithContext(this,
                        "MonitoringActivity :: check for gps speed.");
                AndroidUtility.placeholder("Comparing location for speed ");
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

                // Only a scheduled check-in adds to checkinCount here.
                if (kind == AlertKind.checkInAlert) {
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

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return checkinChecked;
    }

    // Shows a non-cancellable dialog that closes itself after two seconds. The title depends on
    // kind; a missed check-in keeps the layout's own title.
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

        option.setVisibility(View.GONE);
        switch (cause) {
            case kacknowledgementCauseGpsMotion:
                // The GPS-motion cause tells the server, sends the best location and stops GPS
                // tracking.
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

        Runnable closeTask = new Runnable() {


            @Override
            public void run() {
                // For fall and no-motion alerts, the alert type is cleared and the device
                // acknowledged as the dialog closes.
                if (kind == AlertKind.FallDetectionAlert
                        || kind == AlertKind.NoMotionAlert) {
                    MonitoringActivity.setAlertType(AlertType.kAlertTypeNone);
                    sendAlertType(AlertType.kAlertTypeAcknowledge);
                }
                ackDialog.dismiss();
            }
        };
        scheduler.schedule(closeTask, 2, TimeUnit.SECONDS);

        // A check-in answered by speed restores a full interval, updates the display and removes
        // the expiry; the tick is not posted here.
        if(kind == AlertKind.checkInAlert){
            checkinAlertDismissed = true;
            checkinAck =  "true";
            remainingMillis = checkinIntervalSeconds * 1000L;
            checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
            checkinAlertDismissed = true;
            checkInMinuteCount =  0;
            updateTimerDisplay();
            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }
            }

        // A missed check-in answered by speed restores a full interval and posts the tick again
        // through scheduleNextCheckin.
        if(kind == AlertKind.MissCheckin){
            checkinAck =  "true";
                    remainingMillis = checkinIntervalSeconds * 1000L;
                checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
                    checkinAlertDismissed = true;
            // The display update goes through the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    checkInMinuteCount = 0;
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

    // Shows remainingMillis as HH:mm:ss in the timer text, the same way each countdown tick does.
    private void updateTimerDisplay() {
        timerText = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(remainingMillis),
                TimeUnit.MILLISECONDS.toMinutes(remainingMillis) % 60,
                TimeUnit.MILLISECONDS.toSeconds(remainingMillis) % 60);
        statusText.setText(timerText);
    }

    // Starts the next check-in interval at once: the countdown runs again from remainingMillis and
    // the watch gets the check-in acknowledgement, as when the countdown is started.
    private void scheduleNextCheckin() {
        countdownHandler.post(countdownRunnable);
        sendCheckinAck();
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

    // Closes any open check-in screen, then sends the pending check-in request once. The
    // required dialog is shown only if GPS speed does not already count as the check-in. The
    // local "custom-event-name" broadcast goes out on every call.
    private void handleCheckinRequired(String message) {
        LogFacade.logWithContext(this, "MonitoringActivity :: send manual check-in pending web request");
        // An open check-in screen is finished so the prompt is not hidden behind it.
        if (CheckinActivity.getInstance() != null) {
            try {
                LogFacade.logWithContext(this, "MonitoringActivity :: checkInRequired.. checking screen in front so closing it");
                LonerApplication.setCurrentActivityClass(getClass());
                CheckinActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The GPS speed check after this call means the server request is always made, even when
        // the check-in is acknowledged via GPS speed.
        ConnectRequestManager.sendManualCheckInPending(this, this);
        if (!checkInViaGpsSpeed(AlertKind.checkInAlert)) {
            LogFacade.logWithContext(this, "MonitoringActivity :: show check-in required dialog");
            logAnalyticsEvent("checkin_required", "Checkin required dialog appeared");
            showCheckinDialog(message);
        }
        LonerApplication.setCurrentActivityClass(getClass());
        Intent intent = new Intent("custom-event-name");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Raises the given alert type on the device; without a UART service nothing is sent.
    private void sendAlertType(AlertType alertType) {
        if (uartService != null) {
            uartService.raiseAlert(alertType);
        }
    }

    // Tears down what the screen started: device and wearable messages, timers, receivers, GPS,
    // dialogs, vibration and alarm, service bindings and handlers. It runs from both onDismiss and
    // onDestroy; the bound flags and null checks keep the unbind and handler steps from repeating.
    private void releaseResources() {
        if (uartService != null)
            uartService.sendWearMessage("/MONITOR-STOP", AlertConstants.MONITOR_STOP_PAYLOAD);
        // -1 marks that no battery level has been handled yet.
        lastSosBatteryLevel = -1;
        cancelTimers();
        LogFacade.logWithContext(this, "MonitoringActivity :: cleanup");
        unregisterReceivers();
        DeviceType deviceType = DuoConnectionHandler.getDeviceType();
        // A kVbttnBleDevice button is not sent the acknowledgement.
        if (deviceType != DeviceType.kVbttnBleDevice) {
            sendAlertType(AlertType.kAlertTypeAcknowledge);
        }

        // The wearable receiver's unregistration is wrapped so a failure is logged and teardown
        // continues.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(checkInReceiver);
        } catch (Exception e) {
            Log.e("Loner", e.toString());
        }

        if (checkInReceiver != null) {
            checkInReceiver = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wearAckReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        unregisterReceiver(powerSaveReceiver);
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
        // A location burst still in progress is cancelled and GPS tracking stopped.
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


        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;

        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (serviceBound) {
            unbindService(locationConnection);
            serviceBound = false;
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // uartServiceBound guards the UART unbind in the same way. It is cleared before
            // unbinding so this block runs at most once per binding.
            if (uartServiceBound) {
                uartServiceBound = false;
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
        // Ends the blink loop, if it runs, with the inactive image.
        updateBluetoothButton(false);
        try {
            if (callStateListener != null)
                callStateListener.setHandler(null);
            callStateListener = null;
        } catch (Exception ex) {
        }
    }

    // Answers the current check-in: stops vibration and alarm, acknowledges the device and server,
    // sends the best location, starts a full interval with the "true" flag, removes both timers
    // and sets countdownRunnable to null. The tick stays stopped until startMonitoring rebuilds
    // it, for example through resetCheckinTimer from onSuccess. The expiry task posted at the end
    // does nothing more because checkinAlertDismissed is set.
    private void completeCheckin() {
        VibrationManager.finishVibration();
        setAlertType(AlertType.kAlertTypeNone);
        stopAlarmIfEnabled();
        sendAlertType(AlertType.kAlertTypeAcknowledge);
        if (uartService != null) {
            uartService.stopDeviceBuzzer();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        ConnectRequestManager.sendAlarmAcknowledgedNotification(this, this);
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
        remainingMillis = checkinIntervalSeconds * 1000L;
        checkinAck = "true";
        checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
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
        // checkInMinuteCount is cleared before the timer restarts, so the new cycle does not start
        // from the old count.
        checkInMinuteCount = 0L;
        restartCheckinTimer();
    }

    // Finishes each input screen that is open, one at a time, so a failure closing one does not
    // stop the others.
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

    // Sends the pending period, cast to int, with the alert type.
    private void sendMonitorInterval(AlertType alertType) {
        if (uartService != null) {
            long mills = AppSettings.getInstance().getPendingCheckinTimerValue();
            uartService.notifyPendingAlert(alertType, (int) mills);
        }
    }

    // A check-in from the power key while no emergency countdown screen exists. It mirrors
    // completeCheckin but sends a support message and closes other screens, and it only removes
    // the tick, leaving countdownRunnable in place.
    private void checkinFromPowerKey() {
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
            ConnectRequestManager.sendSupportMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_power_key_require)));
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
            remainingMillis = checkinIntervalSeconds * 1000L;
            checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
            checkInMinuteCount = 0L;
            restartCheckinTimer();
            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    // Records a check-in made with the power key, as the GPS and dialog check-ins are recorded.
    private void recordPowerKeyCheckin() {
        logAnalyticsEvent("check-in_via_power_key", "Checkin performed via power key");
    }

    // Asks the service to connect to the stored address.
    private void sendStoredAddress() {
        if (uartService != null && !fduAddress.isEmpty()) {
            uartService.connectDeviceByAddress(fduAddress);
        }
    }

    // Tells the device the pending period.
    private void sendPendingCountdown(AlertType alertType) {
        if (uartService != null) {
            uartService.notifyPendingCount((int) AppSettings.getInstance().getPendingCheckinTimerValue());
        }
    }

    // Screen on, off and user-present broadcasts are received only while the programmable key is
    // enabled; the receiver reports to this activity as its listener.
    private void registerScreenReceiver() {
        if (AppSettings.getInstance().isProgrammableKeyEnabled()) {
            intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            screenStateReceiver = new ScreenStateReceiver(this);
            registerReceiver(screenStateReceiver, intentFilter);
        }
    }

    // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered, so that case is caught and ignored.
    private void unregisterScreenReceiver() {
        try {
            unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    // Sends /MONITOR-START with the current remaining time; a failure is logged rather than
    // thrown.
    private void sendMonitorConfig() {
        if (uartService != null) {
            try {
                uartService.sendStartMonitorWhenNodeReady("/MONITOR-START", String.valueOf(remainingMillis));
            } catch (Exception e) {
                LogFacade.logWithContext(this, "MonitoringActivity ::Exception : on Send Configuration to wearable=" + e.toString());
            }
        }
    }

    // Ends a location burst: the handler is dropped, then the best location is sent and GPS
    // tracking stopped.
    private void cancelLocationTimeout() {
        locationHandler.removeCallbacks(locationTimeoutRunnable);
        locationHandler = null;
        if (locationService != null) {
            locationService.sendBestLocationToServer();
            locationService.stopGpsTracking();
        }

    }

    // Prepares for an emergency: registers the info receiver, alerts the wearable, hides a silent
    // countdown in progress and stops every countdown source.
    private void emergencyAlertInitiated() {
        LogFacade.logWithContext(this, "MonitoringActivity ::emergencyAlertInitiated");
        LocalBroadcastManager.getInstance(this).registerReceiver(checkinInfoReceiver, new IntentFilter("IF_CHECKIN_INFO"));
        if (uartService != null) {
            uartService.notifyWearAlert(AlertType.kAlertTypeEmerency);
        }
        if (countdownSeconds <= 4 && countdownSeconds >= 0 && countdownLayout.getVisibility() == View.VISIBLE) {
            countdownSeconds = 4;
            countdownLayout.setVisibility(View.GONE);
        }
        cancelTimers();
    }

    // Starts GPS tracking and stops it again after one minute
    private void startLocationTimeout() {
        // A handler on the calling thread's looper.
        locationHandler = new Handler();
        locationTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelLocationTimeout();
            }
        };
        if (locationService != null) {
            locationService.resumeLocationUpdates();
        }
        locationHandler.postDelayed(locationTimeoutRunnable, 60000L);
    }

    // Binds the UART service and registers the receiver for the actions from createMonitorFilter;
    // releaseResources undoes both.
    private void bindUartService() {
        Intent uartIntent = new Intent(this, UartService.class);
        bindService(uartIntent, uartConnection, Context.BIND_AUTO_CREATE);
        checkInReceiver = new WearableBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(checkInReceiver, createMonitorFilter());
    }

    // alertType and stealthMode are static, so their values are shared across all instances of
    // this activity and stay set after it is destroyed.
    public static void setAlertType(AlertType alertType) {
        MonitoringActivity.alertType = alertType;
    }

    // Requests an access token for the stored device id. On success the token is saved and the
    // caller's step resumes: "Registration" registers the device and "Monitor" restarts the
    // monitor loop. On failure the same request is made again.
    private void fetchAccessToken(String purpose) {

        String inputstring = "/loner/access-token?device_id=" + PreferenceStore.getString(this, "device_id", null);
        new ConnectionManager().fetchAuthToken(inputstring, new AuthTokenListener() {

            @Override
            public void onSuccess(String authToken) {

                LogFacade.log("MonitorActivity: Authentication token Save");
                AppSettings.getInstance().setAuthToken(authToken);
                if (purpose.equals("Registration"))
                    registerDevice();
                else if (purpose.equals("Monitor")) {
                    startMonitorTimer(0, false);
                }
            }

            @Override
            public void onFail() {
                fetchAccessToken(purpose);
            }
        });
    }

    public static void setStealthMode(StealthMode stealthMode) {
        MonitoringActivity.stealthMode = stealthMode;
    }

    public static AlertType getAlertType() {
        return alertType;
    }

    // Fills the device panels with the connected device's texts and images, or with the
    // disconnected texts when no device is connected.
    private void updateMonitoringViews() {
        TextView titleText = findViewById(R.id.txtMonitoringTitle);
        titleText.setText(getResources().getString(R.string.your_safety_monitored));
        TextView subjectText = findViewById(R.id.txtMonitoringSubject);
        subjectText.setText(getResources().getString(R.string.when_monitoring_is_on));
        startMonitoringButton.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        String deviceName = PreferenceStore.getString(MonitoringActivity.this, "defaultdevicename", null);
        ImageView imageView;
        boolean isDuoDeviceConnect = false;
        boolean isSOSDeviceConnect = false;
        // Device names are matched by substring. A name containing "DUO" is checked first, so it
        // takes the DUO layout even if it also contains "V.ALRT". With no stored name, neither is
        // taken.
        if (uartService != null && uartService.isDeviceConnected()) {

            if (deviceName != null && deviceName.contains("DUO")) {
                LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: DUO Device is connected to Loner Mobile");
                logAnalyticsEvent("duo_connected", "DUO Device is connected to Loner Mobile");
                isDuoDeviceConnect = true;
            } else if (deviceName != null && deviceName.contains("V.ALRT")) {
                LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: SOS button is connected to Loner Mobile");
                logAnalyticsEvent("sos_button_connected", "SOS button is connected to Loner Mobile");
                isSOSDeviceConnect = true;
            }

            if(isDuoDeviceConnect){
                TextView txtTabViewDuoBatteryTitle = findViewById(R.id.txtTabViewDuoBatteryTitle);
                txtTabViewDuoBatteryTitle.setText(getResources().getString(R.string.duo_device_connect));

                TextView batteryDetailsText = findViewById(R.id.txtTabDuoBatteryDetails);
                batteryDetailsText.setText(getResources().getString(R.string.loner_duo_battery));

                TextView txtTabViewTitle = findViewById(R.id.txtTabViewTitle);
                txtTabViewTitle.setText(getResources().getString(R.string.duo_device_connect));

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

                ImageView statusIcon = findViewById(R.id.ivDuoStatusIcon1);
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

                ImageView batteryIcon = findViewById(R.id.ivDuoBatteryStatusIcon1);
                batteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));
            } else if(isSOSDeviceConnect){
                TextView txtTabViewDuoBatteryTitle = findViewById(R.id.txtTabViewDuoBatteryTitle);
                txtTabViewDuoBatteryTitle.setText(getResources().getString(R.string.vbttn_device_connect));

                TextView batteryDetailsText = findViewById(R.id.txtTabDuoBatteryDetails);
                batteryDetailsText.setText(getResources().getString(R.string.vbttn_battery));
                // The button's battery text comes from its stored level.
                updateSosBatteryStatus();

                TextView txtTabViewTitle = findViewById(R.id.txtTabViewTitle);
                txtTabViewTitle.setText(getResources().getString(R.string.vbttn_device_connect));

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

                ImageView statusIcon = findViewById(R.id.ivDuoStatusIcon);
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));

                ImageView batteryIcon = findViewById(R.id.ivDuoBatteryStatusIcon);
                batteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
            }
            TextView txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoBatteryLearnMore);
            txtTabDuoBatteryLearnMore.setVisibility(View.GONE);

            txtTabDuoBatteryLearnMore = findViewById(R.id.txtTabDuoLearnMore);
            txtTabDuoBatteryLearnMore.setVisibility(View.GONE);

            Button connectDeviceButton = findViewById(R.id.btnTabConnectDevice);
            connectDeviceButton.setVisibility(View.GONE);
        } else {
            // Disconnected, the stored name picks the layout: a name matching neither fragment
            // leaves the texts as they were, and no stored name gives the generic layout.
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
            connectDeviceButton.setVisibility(View.GONE);
        }
    }

    public static StealthMode getStealthMode() {
        return stealthMode;
    }

    // Disconnected layout for the first device type: both panels show its image and its learn-more
    // text.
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

    public static MonitoringActivity getInstance() {
        return instance;
    }

    // With no known device, both device images are shown side by side.
    private void showBleDisconnectedState() {
        ((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.ble_battery_info));
        ((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.ble_device_not_connect));
        ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));
        ((TextView) findViewById(R.id.txtTabDuoDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));

        ImageView sosStatusIcon = findViewById(R.id.ivDuoStatusIcon);
        sosStatusIcon.setVisibility(View.VISIBLE);

        ImageView duoStatusIcon = findViewById(R.id.ivDuoStatusIcon1);
        duoStatusIcon.setVisibility(View.VISIBLE);
        sosStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
        duoStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

        ImageView sosBatteryIcon = findViewById(R.id.ivDuoBatteryStatusIcon);
        ImageView duoBatteryIcon = findViewById(R.id.ivDuoBatteryStatusIcon1);
        sosBatteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
        duoBatteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));

        ((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_are_the_devices));
        ((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_are_the_devices));
    }

    public static String getCountdownText() {
        return timerText;
    }

    // Disconnected layout for the button: only its image is shown.
    private void showVbttnDisconnectedState() {
        logAnalyticsEvent("sos_button_disconnected", "SOS button is disconnected from Loner Mobile");

        ((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.vbttn_battery_info));
        ((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.vbttn_device_not_connect));
        ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));
        ((TextView) findViewById(R.id.txtTabDuoDetails)).setText(Html.fromHtml(getResources().getString(R.string.select_connect_duo_monitoring)));

        ImageView duoStatusIcon = findViewById(R.id.ivDuoStatusIcon1);
        duoStatusIcon.setVisibility(View.GONE);
        ImageView sosStatusIcon = findViewById(R.id.ivDuoStatusIcon);
        sosStatusIcon.setVisibility(View.VISIBLE);
        sosStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));

        ImageView duoBatteryIcon = findViewById(R.id.ivDuoBatteryStatusIcon1);
        duoBatteryIcon.setVisibility(View.GONE);
        ImageView sosBatteryIcon = findViewById(R.id.ivDuoBatteryStatusIcon);
        sosBatteryIcon.setVisibility(View.VISIBLE);
        sosBatteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
        ((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_is_vbttn_more));
        ((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_is_vbttn_more));
    }

    // After one second, on a Timer thread, tells the wearable the current alert, with one message
    // per alert type or, with no alert, the timer state, then reports a lost network. uartService
    // must be set when the task runs; sendMonitorStart, the caller, checks it first.
    private void sendPendingAlert() {
        Timer timer = new Timer();
        TimerTask sendTask;
        sendTask = new TimerTask() {
            public void run() {
                if (getAlertType() == AlertConstants.AlertType.kAlertTypeEmerency) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_EMERGENCY);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeSilent) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_SILENT);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeMissedCheckin) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_MISSED_CHECKIN);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeCheckin) {
                    uartService.sendPendingAlertCount("/ACTION-PENDING-ALERT-RECEIVED", AlertConstants.ALERT_CHECKIN, String.valueOf((int) AppSettings.getInstance().getPendingCheckinTimerValue()), null);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeFallDetetectedAlert) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_FALL_DETECTED_ALERT);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeNoMotionAlert) {
                    uartService.sendWearMessage("/ACTION-ALERT-RECEIVED", AlertConstants.ALERT_NO_MOTION_ALERT);
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeFallDetected) {
                    uartService.sendPendingAlertCount("/PENDING-COUNT", AlertConstants.PENDING_COUNT, String.valueOf(AlertActionHandler.countdownSeconds), AndroidUtility.getStringResource(R.string.fall_detection_alert, MonitoringActivity.this));
                } else if (getAlertType() == AlertConstants.AlertType.kAlertTypeNoMotion) {
                    uartService.sendPendingAlertCount("/PENDING-COUNT", AlertConstants.PENDING_COUNT, String.valueOf(AlertActionHandler.countdownSeconds), AndroidUtility.getStringResource(R.string.no_motion_alert, MonitoringActivity.this));
                } else {
                    // With no alert, a running timer is reported as on with an acknowledgement; no
                    // timer and no manual check-in is reported as off.
                    if (TimerConfig.getInstance().isTimerEnabled()) {
                        uartService.sendWearMessage("/TIMER", "true");
                        sendCheckinAck();
                    } else if (!AppSettings.getInstance().isManualCheckIn()) {
                        sendTimerOff();
                    }
                }
                if (!connectedToNetwork) {
                    uartService.sendWearMessage("/DISCONNECTED", AlertConstants.ALERT_DISCONNECTED);
                }
            }
        };
        timer.schedule(sendTask, 1000);
    }

    /**
     * Handles UI updates based on the selected tab.
     * Updates the visibility of panels, buttons, and animations to reflect the currently active tab.
     */
    private void updateTabSelection(int selectedTabId) {
        if (selectedTabId == R.id.tabBtnPower) {
            batteryPanel.setVisibility(View.GONE);
            bluetoothPanel.setVisibility(View.GONE);
            connectDeviceButton.setVisibility(View.GONE);
            updateTabButtons();

            // Tapping the tab of the panel already shown slides the panel away.
            if (powerPanel.getVisibility() == View.VISIBLE) {
                powerLayout.startAnimation(hideAnimation);
            } else {
                Button powerTab = findViewById(R.id.tabBtnPower);
                powerTab.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_completed_active, null));
                powerPanel.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                // A hidden panel is made visible and slides down.
                if (powerLayout.getVisibility() == View.GONE) {
                    powerLayout.setVisibility(View.VISIBLE);
                    overlayLayout.setVisibility(View.VISIBLE);
                    powerLayout.startAnimation(showAnimation);
                }
            }
        } else if (selectedTabId == R.id.tabBtnBluetooth) {
            powerPanel.setVisibility(View.GONE);
            batteryPanel.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            updateTabButtons();

            if (bluetoothPanel.getVisibility() == View.VISIBLE) {
                powerLayout.startAnimation(hideAnimation);
            } else {
                // With the device connected, the find button appears only for the Vbttn device type;
                // the Bluetooth tab is still drawn as completed for every device type.
                if (uartService != null && uartService.isDeviceConnected()) {
                    if (DuoConnectionHandler.getDeviceType() == AlertConstants.DeviceType.kVbttnBleDevice) {
                        connectDeviceButton.setText(getText(R.string.find_my_sos_button).toString());
                        connectDeviceButton.setVisibility(View.VISIBLE);
                    }
                    bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_completed_active, null));
                } else {
                    if (bluetoothHandler == null) {
                        bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.duo_bluetooth_active, null));
                    }
                    connectDeviceButton.setVisibility(View.GONE);
                }
                bluetoothPanel.setVisibility(View.VISIBLE);
                if (powerLayout.getVisibility() == View.GONE) {
                    overlayLayout.setVisibility(View.VISIBLE);
                    powerLayout.setVisibility(View.VISIBLE);
                    powerLayout.startAnimation(showAnimation);
                }
            }
        } else if (selectedTabId == R.id.tabBtnBattery) {
            connectDeviceButton.setVisibility(View.GONE);
            powerPanel.setVisibility(View.GONE);
            bluetoothPanel.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            updateTabButtons();

            if (batteryPanel.getVisibility() == View.VISIBLE) {
                powerLayout.startAnimation(hideAnimation);
            } else {
                if (uartService != null && uartService.isDeviceConnected()) {
                    // While the device is connected, the Duo device gets the completed battery
                    // background; any other device type refreshes its battery status instead.
                    if (DuoConnectionHandler.getDeviceType() == AlertConstants.DeviceType.kDueBleDevice) {
                        batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_completed_active, null));
                    } else {
                        updateBatteryStatus();
                    }
                } else {
                    batteryButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_active, null));
                    connectDeviceButton.setVisibility(View.GONE);
                }
                batteryPanel.setVisibility(View.VISIBLE);
                if (powerLayout.getVisibility() == View.GONE) {
                    overlayLayout.setVisibility(View.VISIBLE);
                    powerLayout.setVisibility(View.VISIBLE);
                    powerLayout.startAnimation(showAnimation);
                }
            }
        }
    }

    public static void setInstance(MonitoringActivity activity) {
        instance = activity;
    }

    // Text-only version of the button battery status, with the same thresholds.
    private void updateSosBatteryStatus() {
        int batteryLevel = PreferenceStore.getInt(this, "sos_battery_level", 100);
        if (batteryLevel >= 10 && batteryLevel <= 20) {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(getResources().getString(R.string.sos_yellow_battery_status));
        } else if (batteryLevel <= 10) {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(getResources().getString(R.string.sos_red_battery_status));
        } else {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setText(getResources().getString(R.string.sos_green_battery_status));
        }
    }

    public static AlertConstants.TimerMode getTimerMode() {
        return timerMode;
    }

    public static void setTimerMode(AlertConstants.TimerMode state) {
        timerMode = state;
    }

    public static AlertConstants.TimerType getTimerType() {
        return timerType;
    }

    public static void setTimerType(AlertConstants.TimerType mode) {
        timerType = mode;
    }

    private void updateEmergencyNumberSwitch(boolean emergencyEnabled) {
        if (emergencyEnabled) {
            // Whether or not the emergency number is on, the input field ends up disabled. When on,
            // it is filled with the emergency number.
            emergencyNumberInput.setEnabled(false);
            emergencyNumberSwitch.setChecked(true);
            emergencyNumberInput.setText(AppSettings.getInstance().getEmergencyNumber());
            emergencyNumberInput.setEnabled(false);
        } else {
            emergencyNumberSwitch.setChecked(false);
            emergencyNumberInput.setEnabled(false);
        }
    }

    // The GPS cutoff field is disabled in both states; only the switch position follows gpsMotionOn.
    private void updateGpsCheckinSwitch(boolean gpsMotionOn) {
        if (gpsMotionOn) {
            gpsCheckinSwitch.setChecked(true);
            gpsCutoffInput.setEnabled(false);
        } else {
            gpsCheckinSwitch.setChecked(false);
            gpsCutoffInput.setEnabled(false);
        }
    }

    // Fonts and text sizes for the main screen's labels and buttons.
    private void applyMainTypefaces() {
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

    private void disableNoMotionFields() {
        noMotionTimeoutInput.setEnabled(false);
        noMotionSensitivityInput.setEnabled(false);
    }

    private void startSosFind() {
        // With both audible and visual alerts on, the button is told to beep at once; otherwise
        // its normal mode is set first and the beep is delayed 3 seconds so the device can take
        // the state change.
        if (AppSettings.getInstance().isAudibleAlertsOnFlag() && AppSettings.getInstance().isVisualAlarmEnabled()) {
            startDeviceBuzzer();
        } else {
            if (uartService != null) {
                if (getStealthMode() != AlertConstants.StealthMode.kSosStealthChangeOn) {
                    uartService.clearDeviceState();
                    setStealthMode(AlertConstants.StealthMode.kSosStealthChangeOn);
                    TimerTask buzzerTask = new TimerTask() {
                        public void run() {
                            startDeviceBuzzer();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(buzzerTask, 3 * 1000);
                } else {
                    startDeviceBuzzer();
                }
            } else {
                startDeviceBuzzer();
            }
        }
        // The alert type is set after the buzzer request, whichever branch ran.
        setAlertType(AlertConstants.AlertType.kAlertTypeSosFind);
        // OK acknowledges the device and clears the alert; the option button leads to the retry
        // dialog.
        alarmController.showFindSosDialog(new DialogCallback() {
            @Override
            public void onOk() {
                sendAlertType(AlertConstants.AlertType.kAlertTypeAcknowledge);
                setAlertType(AlertConstants.AlertType.kAlertTypeNone);
            }

            @Override
            public void onOption() {
                // Cancelling shows the retry dialog on the UI thread, because the dialog callback
                // may arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRetryFindSosDialog();
                    }
                });
            }
        });
    }

    // Hides the watch icon.
    @Override
    public void onWatchDisconnected() {
        LogFacade.logWithContext(this, "MonitoringActivity ::WatchDisconnect");
        watchConnected = false;
        watchConnectionIcon.setVisibility(View.INVISIBLE);
    }

    public void onStopMonitoring() {
        // Notifications are cleared before any open dialogs are closed.
        ActivityLauncher.cancelAllNotifications();
        DialogHelper.dismissPrimaryDialog();
        DialogHelper.dismissSecondaryDialog();
    }

    public void showBatteryLowDialog(String message) {
        try {
            // The dialog is built once and then reused. Later calls show the existing dialog again
            // with their own message.
            if (alertDialog == null) {
                alertDialog = new Dialog(MonitoringActivity.this, R.style.dialogTheme);
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparency_colour)));
                alertDialog.setCancelable(true);
                alertDialog.setContentView(R.layout.battery_alert_dialog_layout);
                Button ok = alertDialog.findViewById(R.id.customDialogOk);
                TextView mdialogTitle = alertDialog.findViewById(R.id.customDialogTitle);
                TextView mdialogSubject = alertDialog.findViewById(R.id.customDialogSubject);

                mdialogTitle.setText(getText(R.string.vbttn_battery_low));
                mdialogSubject.setText(message);
                mdialogTitle.setTypeface(getSemiboldFont());
                mdialogSubject.setTypeface(getRegularFont());
                ok.setTypeface(getRegularFont());
                alertDialog.show();

                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            } else {
                // A call made while the dialog is already showing does nothing, so the dialog
                // never stacks. Otherwise it shows again with the new message.
                if (alertDialog.isShowing()) {
                    return;
                } else {
                    ((TextView) alertDialog.findViewById(R.id.customDialogSubject)).setText(message);
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataFromWatch() {
        logAnalyticsEvent("data_from_watch", "Data received from watch apart from alert like start monitor, configuration request");
    }

    // Acts only on a change from disconnected. If the interval ran out while offline and no alert
    // is active, the prompt appears now; then the server gets a "network_restart" report and the
    // monitor loop restarts.
    @Override
    public void onNetworkResumed() {
        LogFacade.logWithContext(this, "MonitoringActivity :: MonitoringActivity onNetworkConnected");
        if (!connectedToNetwork) {
            connectedToNetwork = true;
            if (networkStatusIcon != null) {
                networkStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sure_safe_icon_active, null));
            }
            super.onNetworkResumed();
            getAlertType();
            if (!checkinActive && remainingMillis < 0 && getAlertType() == AlertConstants.AlertType.kAlertTypeNone) {
                LogFacade.logWithContext(this, "MonitoringActivity :: Network resumed after timer runs down to zero... Calling checkin required");
                handleCheckinRequired(getString(R.string.missed_check_in_now));
                LonerApplication.setCurrentActivityClass(getClass());
            }
            callMonitorApi("network_restart", false);
            startMonitorTimer(durationSeconds, false);
        }
        // The check-in button is shown whether or not the state changed.
        checkInButton.setVisibility(View.VISIBLE);
    }

    // For kDueBleDevice the percentage is only shown. For other devices the level is stored, the
    // notification thresholds checked, and the low-battery dialog shown when the level is at or
    // below the stored threshold while "vbttnBatteryStatus" is true. For example threshold 15,
    // report 12 and flag true shows the dialog and clears the flag, so a later report of 11 shows
    // nothing until the flag is set again.
    @Override
    public void onBatteryMessageReceived(int batteryPercent) {
        updateBatteryIcon(batteryPercent);
        if (DuoConnectionHandler.getDeviceType()
                == AlertConstants.DeviceType.kDueBleDevice) {
            ((TextView) findViewById(R.id.txtTabDuoBatteryDetails))
                    .setText(getResources().getString(R.string.loner_duo_battery) + " " + batteryPercent + "%");
            LogFacade.logWithContext(this, "MonitoringActivity :: Monitoring :: onBatteryMessageReceived : Duo batteryPercent = " + batteryPercent);
        } else {
            int batteryLevelThreshold = PreferenceStore.getInt(this, "low_battery_alarm_level", 0);
            PreferenceStore.putInt(this, "sos_battery_level", batteryPercent);
            checkSosBattery();
            if (batteryPercent <= batteryLevelThreshold && PreferenceStore.getBoolean(this, "vbttnBatteryStatus", false)) {
                showBatteryLowDialog("" + batteryPercent + getText(R.string.vbttn_status));
                PreferenceStore.putBoolean(this, "vbttnBatteryStatus", false);
                LogFacade.logWithContext(this, "MonitoringActivity :: Monitoring :: onBatteryMessageReceived : SOSBTTN batteryPercent = " + batteryPercent);
            }
            // Compares the remembered level with the value just stored, so the change handler runs
            // only when the reported percent differs from the last one handled. The field is then
            // set to the new level so a repeated report of the same percent is ignored.
            if (lastSosBatteryLevel != PreferenceStore.getInt(this, "sos_battery_level", 0)) {
                updateBatteryStatus();
                lastSosBatteryLevel = batteryPercent;
                LogFacade.logWithContext(this, "MonitoringActivity :: Monitoring :: onBatteryMessageReceived : SOSBTTN batteryPercent = " + batteryPercent);
            }
        }
    }

    // Starts the blink loop only if it is not already running, so repeated progress callbacks do
    // not start a second loop.
    void startBluetoothPolling() {
        if (bluetoothHandler == null) {
            bluetoothHandler = new Handler(Looper.getMainLooper());
            // Run runnable immediately
            bluetoothRunnable.run();
        }
    }

    // Check-in is due unless a timer is running that has used up its check-ins or is set to a specific time
    public boolean isTimerCheckinDue() {
        // Reads as: no timer enabled, or none of the used-up cases and not a specific-time mode.
        // With the timer on, Once with checkinCount 1 gives false, Once with 0 gives true, Twise
        // with 2 gives false, and the specific-time mode gives false.
        return !TimerConfig.getInstance().isTimerEnabled()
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

    // Offline only the network-lost dialog appears. Online it proceeds only with no silent alert
    // screen, no open check-in screen, no prompt and no emergency or silent alert type; then it
    // prepares the emergency, registers the cancel receiver, notifies the server and opens the
    // emergency countdown screen.
    @Override
    public void onSliderUnlocked(SliderUnlockWidget widget) {
        slider.setProgress(0);
        ActivityLauncher.cancelAllNotifications();
        if(!NetworkUtils.isNetworkConnected(MonitoringActivity.this)){
            showNetworkLostDialog();
        }else if (SilentAlertActivity.getCurrent() == null &&
                alertSent != true && (dialog==null) &&
                (MonitoringActivity.getAlertType() != AlertConstants.AlertType.kAlertTypeEmerency &&
                        MonitoringActivity.getAlertType() != AlertConstants.AlertType.kAlertTypeSilent)) {
            emergencyAlertInitiated();
            LocalBroadcastManager.getInstance(MonitoringActivity.this).registerReceiver(cancelEmergencyReceiver,
                    new IntentFilter("CANCEL_EMERGENCY_ALERT_WHILE_COUNTDOWN"));
            ConnectRequestManager.sendPotentialEmergency(MonitoringActivity.this, MonitoringActivity.this);
            AndroidUtility.placeholder("Location for POENTIAL EMERGENCY");
            LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Navigating to emergency countdown");
            LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Sending potential emergency web service");
            startActivity(new Intent(MonitoringActivity.this,
                    EmergencyCountdownActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    // Watch data equal to the empty marker also sends a check-in message; in both cases the
    // acknowledged notification is sent.
    @Override
    public void onWatchManualCheckin(String checkInData) {
        LogFacade.logWithContext(this, "MonitoringActivity :: Manual check-in by Android Watch");
        if (checkInData.equals(AlertConstants.EMPTY_WATCH_DATA)) {
            ConnectRequestManager.sendCheckInMessage(this, this, String.valueOf(getText(R.string.msg_check_in_require)));
            ConnectRequestManager.sendAlarmAcknowledgedNotification(this, this);
        } else {
            ConnectRequestManager.sendAlarmAcknowledgedNotification(this, this);
        }
    }

    // Starts a fresh interval after a manual check-in. It acts like cancelCheckinReceiver without
    // the cancelled test, and stops location updates rather than GPS tracking.
    public void resetCheckinTimer() {
        LogFacade.logWithContext(this, "MonitoringActivity :: manual check in Timer reset");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelCheckinReceiver);
        alertSent = false;
        countdownHandler.removeCallbacks(countdownRunnable);
        resetTimerState();
        if (checkInPending) {
            checkInPending = false;
            if (locationService != null) {
                locationService.stopLocationUpdates();
            }
        }
        checkInRequired = false;
        checkInMinuteCount = 0;
        startMonitoring();
        LogFacade.logWithContext(this, "MonitoringActivity ::cancelCheckinBroadcastReceiver : resetting countdown timer");
    }

    // An "SSL ERROR" result shows an error dialog. Any other result is parsed as JSON, and an
    // "access_denied" error broadcasts the unauthorized action, which leaves to the startup
    // screen. A body that is not JSON or has no "error" key throws JSONException, which the method
    // declares.
    @Override
    public void onError(int requestId, String result, String errorCode, String errorDescription) throws JSONException {
        JSONObject jsonObject;

        if(result.equalsIgnoreCase("SSL ERROR")){
            AndroidUtility.showAlertDialog(this,
                    AndroidUtility.getStringResource(R.string.
                            error, context),
                    AndroidUtility.getStringResource(R.string.
                            ssl_error, this),null,false);
        } else {
            jsonObject = new JSONObject(result);
            if (jsonObject.getString("error").equalsIgnoreCase("access_denied")) {
                Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    // Acts only while the blink loop runs: removing the callback and clearing bluetoothHandler
    // stop it, and the final image shows the given state.
    void updateBluetoothButton(boolean connected) {
        if(bluetoothHandler!=null) {
            bluetoothHandler.removeCallbacks(bluetoothRunnable);
            bluetoothHandler = null;
            if (connected) {
                bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_completed, null));
            } else {
                bluetoothButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_inactive, null));
            }
        }
    }

    // The flag makes onSuccess finish the alert check-in when the server's reply arrives.
    @Override
    public void onWatchAlertCheckin(String checkInData) {
        isAlertCheckin = true;
        LogFacade.logWithContext(this, "MonitoringActivity :: Alert check-in by Android Watch");
        if (checkInData.equals(AlertConstants.EMPTY_WATCH_DATA)) {
            ConnectRequestManager.sendAlarmAcknowledgedWithNote(this, this);
        } else {
            ConnectRequestManager.sendAlarmAcknowledged(this, this);
        }
    }

    // Cancels a hold-to-stop countdown and prepares the emergency state; onAlertReceived calls it
    // for an emergency from the device.
    public void restartMonitoring() {
        cancelShutdown();
        emergencyAlertInitiated();
    }

    public void sendTimerOff() {
        UartService service = uartService;
        if (service != null) {
            service.sendWearMessage("/TIMER", "false");
        }
    }

    // A notification is raised, and the dialog follows only when no primary dialog is showing.
    @Override
    public void onPowerSaveModeDetected() {
        ActivityLauncher.firePowerSaveNotification(this, MonitoringActivity.class);
        if (!DialogHelper.isPrimaryDialogShowing()) {
            ActivityLauncher.firePowerSaveNotification(this, MonitoringActivity.class);
            DialogHelper.showPrimaryAlertDialog(this, this, AndroidUtility.getStringResource(R.string.power_save_mode_title, this),
                    AndroidUtility.getStringResource(R.string.power_save_mode_subject, this),
                    AndroidUtility.getStringResource(R.string.ok_text, this), null, new DialogCallback() {
                        @Override
                        public void onOk() {
                        }
                        @Override
                        public void onOption() {
                        }
                    });
        }
    }

    // Stops location updates and vibration and registers checkinInfoReceiver so the missed
    // check-in outcome restarts monitoring.
    public void navigateToMissedCheckin() {
        LogFacade.logWithContext(this, "MonitoringActivity ::Navigating to missed check-in");
        if (locationService != null) {
            locationService.stopLocationUpdates();
        }
        VibrationManager.stopVibration();
        LocalBroadcastManager.getInstance(this).registerReceiver(checkinInfoReceiver,
                new IntentFilter("IF_CHECKIN_INFO"));
    }

    // Cancels a hold-to-stop countdown and enters the silent alert state.
    public void restartAlertState() {
        cancelShutdown();
        navigateToSilentScreen();
    }

    // The failure is reported only while online.
    @Override
    public void onSosConnectionFail() {
        if(NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
            LogFacade.logWithContext(this, "MonitoringActivity :: onSosConnectionFail() :: Unable to connect SOS Button.");
            ActivityLauncher.fireSosConnectionFail(this, this.getClass());
            AndroidUtility.showPopupDialog(this,
                    AndroidUtility.getStringResource(R.string.
                            error, this.getApplicationContext()),
                    AndroidUtility.getStringResource(R.string.
                            sos_connection_fail_notification, this.context),
                    AndroidUtility.getStringResource(R.string.
                            okay, this.getApplicationContext()), false);
        }
    }


    // Stops sound and vibration and holds off the prompt's expiry for the length of the call.
    @Override
    public void onPhoneCallInitiated() {

        callOngoing = true;
        LogFacade.logWithContext(this, "MonitoringActivity ::onPhoneCallInitiated");
        stopAlarmIfEnabled();
        VibrationManager.stopVibration();
        cancelCheckinDialog();
    }

    // The alert handler is told which screen class raised the alert before the alert starts.
    public void triggerEmergencyAlert() {
        alertHandler.broadcastActivityClass(getClass());
        onAlertTriggered(AlertConstants.AlertType.kAlertTypeEmerency);
    }

    // Keeps the CPU awake while the countdown runs and the screen is paused; onResume releases the
    // lock. A new lock is created on each pause.
    public void acquireWakeLock() {
        if(checkinActive) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = (powerManager != null ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My wakelook") : null);
            wakeLock.acquire();
        }
    }

    public void triggerSilentAlert() {
        onAlertTriggered(AlertConstants.AlertType.kAlertTypeSilent);
    }

    // Releases the lock only while it is held.
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // Progress start begins the blink loop; progress end stops it with the inactive image.
    @Override
    public void onDuoConnectionProgress(boolean isStarted) {
        if (isStarted) {
            startBluetoothPolling();
        } else {
            updateBluetoothButton(false);
        }
    }

    // Wraps the base context with the saved locale so resources load in the chosen language.
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    // The acknowledgement goes to the server only while online and with an alert active on the
    // handler.
    @Override
    public void reportAcknowledged(AlertConstants.AlertType alertType) {
        if (NetworkUtils.isNetworkConnected(this)
                && alertHandler.getActiveAlertType() != AlertConstants.AlertType.kAlertTypeNone) {
            ConnectRequestManager.sendAlertAcknowledged(this, this);
        }
    }

    // Maps each alert type to its server request; other types send nothing.
    @Override
    public void reportAlert(AlertConstants.AlertType alertType) {
        switch (alertType) {
            case kAlertTypeEmerency:
                ConnectRequestManager.sendEmergencyAlert(this, this);
                break;
            case kAlertTypeSilent:
                ConnectRequestManager.sendSilentAlert(this, this);
                break;
            case kAlertTypeMissedCheckin:
                ConnectRequestManager.sendMissedCheckIn(this, this);
                break;
            case kAlertTypeFallDetected:
                ConnectRequestManager.sendPendingFallNotification(this, this);
                break;
            case kAlertTypeNoMotion:
                ConnectRequestManager.sendNoMotionNotification(this, this);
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

    // The base class runs first, then the device scan restarts, open monitoring screens close and
    // resources are released.
    @Override
    public void onDismiss(boolean finish) {
        logDebug(">>>>> Monitoring activity :: cleanup <<<<<<");
        LogFacade.logWithContext(this, "MonitoringActivity :: doCleanup() method");
        super.onDismiss(finish);
        UartService service = uartService;
        if (service != null) {
            service.startDeviceScan();
        }
        closeMonitoringScreens();
        releaseResources();
        updateBluetoothButton(false);
    }

    // Calls onDismiss(false) on each open screen instance.
    public void closeAllScreens() {
        if (PendingCountdownActivity.getActiveInstance() != null) {
            PendingCountdownActivity.getActiveInstance().onDismiss(false);
        }
        if (AlertCheckinActivity.getInstance() != null) {
            AlertCheckinActivity.getInstance().onDismiss(false);
        }
        if (CheckinActivity.getInstance() != null) {
            CheckinActivity.getInstance().onDismiss(false);
        }
        if (SetRepeatActivity.getInstance() != null) {
            SetRepeatActivity.getInstance().onDismiss(false);
        }
        if (SetTimerActivity.getInstance() != null) {
            SetTimerActivity.getInstance().onDismiss(false);
        }
        if (AlertStateActivity.getInstance() != null) {
            AlertStateActivity.getInstance().onDismiss(false);
        }
        if (EmergencyAlertActivity.getInstance() != null) {
            EmergencyAlertActivity.getInstance().onDismiss(false);
        }
        if (SilentAlertActivity.getCurrent() != null) {
            SilentAlertActivity.getCurrent().onDismiss(false);
        }
        if (MissedCheckinActivity.getActiveInstance() != null) {
            MissedCheckinActivity.getActiveInstance().onDismiss(false);
        }
    }

    public void startDeviceBuzzer() {
        UartService service = uartService;
        if (service != null) {
            service.startDeviceBuzzer();
        }
    }

    @Override
    public void onWearableConnected(String str) {
        LogFacade.logWithContext(this, "MonitoringActivity ::WearableConnected");
        logAnalyticsEvent("watch_connected", "Watch is connected to Loner Mobile");
        watchConnected = true;
        watchConnectionIcon.setVisibility(View.VISIBLE);
    }

    // GPS speed can answer fall and no-motion alerts; other types are left to the handler.
    @Override
    public boolean isAlertHandled(AlertConstants.AlertType alertType) {
        if (alertType == AlertConstants.AlertType.kAlertTypeFallDetected) {
            return checkInViaGpsSpeed(AlertKind.FallDetectionAlert);
        }
        if (alertType == AlertConstants.AlertType.kAlertTypeNoMotion) {
            return checkInViaGpsSpeed(AlertKind.NoMotionAlert);
        }
        return false;
    }

    // Works only online. The programmable-key setting picks the action: "CHECK-IN" while the
    // countdown runs, "EMERGENCY ALERT" when no unacknowledged emergency screen exists, "SILENT
    // ALERT" when no silent or unacknowledged emergency alert is active.
    @Override
    public void onPowerKeyPressed() {
        if (NetworkUtils.isNetworkConnected(context)) {
            if (AppSettings.getInstance().getAlertForProgrammableKey().equals("CHECK-IN") && checkinActive) {
                // Reads as (no alert screen and manual check-in on) or timer check-in due.
                if (!isAlertActivityShowing() && AppSettings.getInstance().isManualCheckinOn() || isTimerCheckinDue()) {
                    handlePowerKeyCheckIn();
                }
            } else if (AppSettings.getInstance().getAlertForProgrammableKey().equals("EMERGENCY ALERT")) {
                if (EmergencyAlertActivity.getInstance() == null ||
                        EmergencyAlertActivity.getInstance() != null && EmergencyAlertActivity.getInstance().acknowledged) {
                    closeMonitoringScreens();
                    onAlertTriggered(AlertConstants.AlertType.kAlertTypeEmerency);
                    startPowerClickCountdown();
                }
            } else if (AppSettings.getInstance().getAlertForProgrammableKey().equals("SILENT ALERT")
                    && !isSilentOrEmergencyAlertActive()) {
                // The device is acknowledged before the silent alert starts.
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

    // Starts handling an alert: closes dialogs, stops a hold-to-stop countdown, withdraws an open
    // prompt, drops the cancel receivers and passes the alert to the handler, storing the type
    // last.
    @Override
    public void onAlertTriggered(AlertConstants.AlertType alertType) {
        LogFiles.debugLog("MonitoringActivity :: onSilentAlertTriggered :: stopCountdownCounter ", " " + shutdownCounter);
        dismissAlertDialog();
        alarmController.dismissDialog();
        // A zero shutdown counter means the countdown already ended, so only the dialog and alarm
        // are stopped.
        if (shutdownCounter == 0) {
            return;
        }
        cancelShutdown();
        // During a priority alert nothing more is done.
        if (LonerActivity.getAppState() == LonerActivity.AppState.kApplicationStatePriorityAlert) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            stopAlarmIfEnabled();
        }
        // The cancel receivers belong to an earlier countdown, so they are removed before the new
        // alert is handled.
        unregisterReceivers();
        // A related alert, the same type or the fall/no-motion pair, is passed with true.
        if(isRelatedAlert(alertType)) {
            alertHandler.handleDuoAlert(alertType,true);
        }else{
            alertHandler.handleDuoAlert(alertType,false);
        }
        setAlertType(alertType);
    }

    // Sends /CHECK-ACK with the remaining time and the flag. After resetTimerState the first call
    // sends "true" and later calls send "false"; without a UART service nothing is sent and the
    // flag keeps its value.
    public void sendCheckinAck() {
        UartService service = uartService;
        if (service != null) {
            service.sendCheckInStatus("/CHECK-ACK", String.valueOf(remainingMillis), checkinAck);
            checkinAck = "false";
        }
    }

    // Closes the find dialog and acknowledges both the device alert and the handler's alert.
    @Override
    public void onAlertAcknowledged() {
        alarmController.dismissDialog();
        alertHandler.acknowledgeDuoAlert();
        alertHandler.acknowledgeAlert();
    }

    // Refreshes icons, tab images and panel texts, and ends the blink loop with the connected
    // image.
    @Override
    public void onDuoConnected(String address) {
        LogFacade.logWithContext(this, "MonitoringActivity ::onDuoConnected");
        updateConnectionIcons(true);
        updateTabButtons();
        updateTabState();
        updateMonitoringViews();
        updateBluetoothButton(true);
    }

    // Dismisses the battery dialog only while it is showing and the activity is not finishing.
    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
    }

    // Stealth mode is turned off and the find dialog closed on every call. On a change from
    // connected it stops the blink loop, the battery dialog and the monitor loop, cancels a silent
    // countdown, withdraws an open prompt and shows the offline icon.
    @Override
    public void onNetworkDisconnected() {
        LogFacade.logWithContext(this, "MonitoringActivity :: MonitoringActivity onNetworkDisconnected");
        alarmController.dismissDialog();
        setStealthMode(AlertConstants.StealthMode.kSosStealChangeOff);
        if (connectedToNetwork) {
            connectedToNetwork = false;
            updateBluetoothButton(false);
            dismissAlertDialog();
            stopLocationMonitor();
            // A silent countdown at 1 to 4 is cancelled and hidden; at 0 it continues.
            if (countdownSeconds <= 4 && countdownSeconds > 0 && countdownLayout.getVisibility() == View.VISIBLE) {
                countdownSeconds = 4;
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                countdownLayout.setVisibility(View.GONE);
            }
            if (dialog != null && dialog.isShowing()) {
                ActivityLauncher.cancelCheckinNotification();
                ActivityLauncher.cancelTurnOffNotification();
                // Takes back the count added when this prompt opened, since it is withdrawn
                // without an answer.
                checkinCount = checkinCount-1;
                dialog.dismiss();
                setAlertType(AlertConstants.AlertType.kAlertTypeNone);
                dialog = null;
                stopAlarmIfEnabled();
                if (checkinHandler != null && checkinExpiryTask != null) {
                    checkinHandler.removeCallbacks(checkinExpiryTask);
                    // With the task set to null, restartCheckinTimer does nothing until a new
                    // prompt builds one.
                    checkinExpiryTask = null;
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

    // Offline, only the network-lost dialog appears. Online, the silent countdown layout shows "4"
    // unless a prompt is open, and the countdown task starts, once a second, when no prompt is
    // open and alertSent is false.
    @Override
    public void onSilentCountdownRequested() {
        ActivityLauncher.cancelAllNotifications();
        if (!NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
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
                    if (dialog == null && !alertSent) {
                        countdownSeconds = 4;
                        countdownTimer = new Timer();
                        countdownTask = new CountdownTask();
                        countdownTimer.schedule(countdownTask, 0, timerInterval);
                    }
                }
            }, 0);
        }
    }

    // A stored token other than the text "null" is registered at once; otherwise a token is
    // fetched from Firebase, saved and then registered. A failed fetch ends here.
    public void registerDevice() {
        if (!AppSettings.getInstance().getFirebaseToken().equals("null")) {
            RegisterParam registeDeviceRequest = new RegisterParam();
            registeDeviceRequest.setDeviceId(PreferenceStore.getString(this, "device_id", null));
            registeDeviceRequest.setFcmToken(AppSettings.getInstance().getFirebaseToken());
            registeDeviceRequest.setPlatform("Android");
            registeDeviceRequest.setDeviceModel(DeviceInfo.getDeviceModel());
            registeDeviceRequest.setOsVersion(DeviceInfo.getOsVersion());

            sendRegistration(registeDeviceRequest);
        } else {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    AppSettings.getInstance().setFirebaseToken(token);
                    new ConnectionManager();
                    RegisterParam registeDeviceRequest = new RegisterParam();
                    registeDeviceRequest.setDeviceId(PreferenceStore.getString(MonitoringActivity.this, "device_id", null));
                    registeDeviceRequest.setFcmToken(AppSettings.getInstance().getFirebaseToken());
                    registeDeviceRequest.setPlatform("Android");
                    registeDeviceRequest.setDeviceModel(DeviceInfo.getDeviceModel());
                    registeDeviceRequest.setOsVersion(DeviceInfo.getOsVersion());
                    sendRegistration(registeDeviceRequest);
                }
            });
        }
    }

    // Success restarts the monitor loop; an authentication failure fetches a token and retries
    // registration; the other failures do nothing.
    public void sendRegistration(RegisterParam registeDeviceRequest) {
        apiClient.registerDevice(AppSettings.getInstance().getAuthToken(), registeDeviceRequest, new RegistrationListener() {
            @Override
            public void onSuccess() {
                LogFacade.log("MonitorActivity: fcm: StartMonitor");
                startMonitorTimer(0, false);
            }


            @Override
            public void onFail() {
            }

            @Override
            public void onAuthFail() {
                LogFacade.log("MonitorActivity:FCM: Authentication token retry");
                stopLocationMonitor();
                fetchAccessToken("Registration");
            }

            @Override
            public void onInvalidToken() {
            }
        });
    }

    // Tabs are enabled again when any animation ends; the hide animation also hides the panels,
    // overlay and buttons.
    @Override
    public void onAnimationEnd(Animation animation) {
        batteryButton.setEnabled(true);
        bluetoothButton.setEnabled(true);
        ((Button) findViewById(R.id.tabBtnPower)).setEnabled(true);
        if (animation.equals(hideAnimation)) {
            overlayLayout.setVisibility(View.GONE);
            overlayLayout.setEnabled(true);
            powerLayout.setVisibility(View.GONE);
            batteryPanel.setVisibility(View.GONE);
            connectDeviceButton.setVisibility(View.GONE);
            bluetoothPanel.setVisibility(View.GONE);
            connectDeviceButton.setVisibility(View.GONE);
            powerPanel.setVisibility(View.GONE);
            startMonitoringButton.setVisibility(View.GONE);
        }
    }

    // Tabs are disabled while a panel animates, so taps cannot start another animation midway.
    @Override
    public void onAnimationStart(Animation animation) {
        batteryButton.setEnabled(false);
        bluetoothButton.setEnabled(false);
        ((Button) findViewById(R.id.tabBtnPower)).setEnabled(false);
        if (animation.equals(showAnimation))
            overlayLayout.setEnabled(true);
    }

    // Dispatches by view id; the buttons that open screens do so only while online.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCheckinWithNotes:
                if (NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
                    // alertSent blocks the emergency slider and the silent countdown while the
                    // check-in screen is open.
                    alertSent = true;

                    LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: Check-in button clicked");
                    alertSent = true;
                    if (uartService != null) {
                        uartService.clearMotionState();
                    }
                    // The receiver is registered before the screen starts so its result is not
                    // missed.
                    LocalBroadcastManager.getInstance(MonitoringActivity.this).registerReceiver(cancelCheckinReceiver,
                            new IntentFilter("IF_CHECKIN"));
                    Intent intent = new Intent(MonitoringActivity.this, CheckinActivity.class);
                    intent.putExtra("CHECINFOR", app.alert.AlertType.CHECKIN_PRESSED);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case R.id.btnSetTimerButton:

                if (NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
                    LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: Set Timer button clicked");
                    Intent intent = new Intent(MonitoringActivity.this, SetTimerActivity.class);
                    // Request code 102; onActivityResult acts on the result codes 102 and 60 that
                    // the timer screen returns.
                    startActivityForResult(intent, 102);

                    super.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                break;
            // btnStop opens the settings screen.
            case R.id.btnStop:

                Intent showSettings = new Intent(MonitoringActivity.this,
                        SettingActivity.class);
                showSettings.putExtra("isCalledFromLogin", false);
                logAnalyticsEvent("settings_screen", "Setting screen displayed");
                startActivity(showSettings);
                break;
            case R.id.tabBtnPower:
                updateTabSelection(R.id.tabBtnPower);

                break;

            case R.id.tabBtnBluetooth:
                updateTabSelection(R.id.tabBtnBluetooth);

                break;

            case R.id.tabBtnBattery:
                updateTabSelection(R.id.tabBtnBattery);

                break;
            // The find action is offered only for a kVbttnBleDevice button.
            case R.id.btnTabConnectDevice:
                if (DuoConnectionHandler.getDeviceType() == AlertConstants.DeviceType.kVbttnBleDevice) {
                    startSosFind();
                }
                break;

            case R.id.txtTabDuoLearnMore:
                learnMoreDialog = new LearnMoreDialog(MonitoringActivity.this);
                learnMoreDialog.getWindow().setDimAmount(0.30f);
                learnMoreDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                learnMoreDialog.show();
                break;
            case R.id.txtTabDuoBatteryLearnMore:
                learnMoreDialog = new LearnMoreDialog(MonitoringActivity.this);
                learnMoreDialog.getWindow().setDimAmount(0.30f);
                learnMoreDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                learnMoreDialog.show();
                break;

            case R.id.uiComponentsId:

                LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity ::  FDU icon clicked");
                    // Reads the stored flag into fduConnected and tests it; with a stored address
                    // it shows the connected message, otherwise the disconnected one.
                    if ((fduConnected = PreferenceStore.getBoolean(MonitoringActivity.this,
                            "disconnected", false))
                            && !fduAddress.equalsIgnoreCase("")) {
                        AndroidUtility.showAlertDialog(this, null, AndroidUtility.getStringResource(R.string.fdu_connected, getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.okay, getApplicationContext()), false);
                    } else {
                        AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(this);
                        alertDialogbuilder.setMessage(AndroidUtility
                                .getStringResource(R.string.fdu_disconnected,
                                        getApplicationContext()));
                        alertDialogbuilder
                                .setNegativeButton(
                                        AndroidUtility.getStringResource(
                                                R.string.okay,
                                                getApplicationContext()),
                                        null);
                        alertDialogbuilder.show();
                    }
                break;

            case R.id.ivNetworkActive:
                LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity ::  Network connectivity icon clicked");
                if (!NetworkUtils.isNetworkConnected(this)) {
                    AndroidUtility.showAlertDialog(this,
                            null,
                            AndroidUtility.getStringResource(R.string.network_lost_error_dialog, this.getApplicationContext()),
                            AndroidUtility.getStringResource(R.string.okay, this.getApplicationContext()), false);
                } else {
                    AndroidUtility.showAlertDialog(this,
                            null,
                            AndroidUtility.getStringResource(R.string.network_connected_error_dialog, this.getApplicationContext()),
                            AndroidUtility.getStringResource(R.string.okay, this.getApplicationContext()), false);

                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102: a check-in timer was set
        if (resultCode == 102) {
            if (uartService != null)
                uartService.sendWearMessage("/TIMER", "true");

            AppSettings.getInstance().setManualCheckIn(false);
            // -1 starts the count below zero; each prompt adds one, so the first prompt brings it
            // to 0 before isTimerCheckinDue compares it.
            checkinCount = -1;

            // Stored seconds give the new interval; 1800 becomes 1800000 ms, thirty minutes.
            long remainingTimerSeconds = AppSettings.getInstance().getCheckinTimerValue();
            checkinIntervalSeconds = remainingTimerSeconds;
            remainingMillis = remainingTimerSeconds * 1000;
            checkinMinutes = TimeUnit.MILLISECONDS
                    .toMinutes(remainingMillis);
            String repeatType = TimerConfig.getInstance().getRepeatType();
            // The repeat text from the timer screen selects the timer type.
            setTimerTypeFromText(repeatType);

            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtCheckin)).setText(R.string.countdown_required_to_check_in);
            findViewById(R.id.txtManualDisabled).setVisibility(View.GONE);
            findViewById(R.id.txtTimer).setVisibility(View.VISIBLE);

            ((Button) findViewById(R.id.btnSetTimerButton)).setText(R.string.change_timer);
            findViewById(R.id.btnSetTimerButton).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.black_btn_selector, null));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextColor(getResources().getColor(R.color.white_color));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setText(getText(R.string.checkin));

            // Both runnables and any queued message are removed before the tick restarts with the
            // new interval.
            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacks(countdownStopRunnable);

                countdownHandler.removeCallbacksAndMessages(null);
            }

            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }


            countdownHandler.post(countdownRunnable);
            timerEnabled = true;
            if (uartService != null) {
                // The minute count is reset before the acknowledgement carries the new remaining
                // time in milliseconds.
                checkInMinuteCount = 0;
                uartService.sendCheckInStatus("/CHECK-ACK", String.valueOf(remainingMillis), "true");

            }

        // 60: the check-in timer was disabled
        } else if (resultCode == 60) {
            if (uartService != null)
                uartService.sendWearMessage("/TIMER", "false");
            // A disabled timer also turns manual check-in off, and the server is told the timer
            // completed.
            AppSettings.getInstance().setManualCheckIn(false);
            ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(com.landavik.R.string.check_in_timer_completed)));
            LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: onActivityResult : Check-in timer disabled");
            // Disabling the timer sets the timer type and timer mode to none and wipes the
            // stored timer preferences, so no old countdown state survives.
            setTimerType(AlertConstants.TimerType.kTimerTypeNone);
            setTimerMode(AlertConstants.TimerMode.TimerNone);
            TimerPreferences.getInstance(LonerApplication.getAppContext()).clearAll();
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtCheckin)).setText(R.string.change_timer_desiable_decr);
            ((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.LEFT);
            findViewById(R.id.txtManualDisabled).setVisibility(View.VISIBLE);
            findViewById(R.id.txtTimer).setVisibility(View.GONE);

            findViewById(R.id.btnSetTimerButton).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.black_btn_selector, null));
            ((Button) findViewById(R.id.btnSetTimerButton)).setText(R.string.set_timer);
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextColor(getResources().getColor(R.color.white_color));
            ((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
            ((Button) findViewById(R.id.btnCheckinWithNotes)).setText(getText(R.string.send_message));

            if (countdownHandler != null) {
                checkinActive = false;
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacks(countdownStopRunnable);
                countdownHandler.removeCallbacksAndMessages(null);
            }

            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }

        }
    }

    // Every configuration change rebuilds the activity; state survives through onSaveInstanceState
    // and onRestoreInstanceState.
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        recreate();

    }
    // Sets up in a fixed order: receivers and service bindings, stored state, views, interval
    // values, static modes, the countdown handler and startMonitoring, the hold-to-stop machinery,
    // then the foreground service and platform receivers.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitoring_screen);

        LogFacade.logWithContext(MonitoringActivity.this,
                "MonitoringActivity :: onCreate");

        // The base class's alert mode and app state start at their normal values.
        setAlertMode(LonerActivity.AlertMode.DISABLE);
        setAppState(LonerActivity.AppState.kApplicationStateNormal);
        registerDuoAckReceiver();
        registerWearAckReceiver();
        registerUnauthorizedReceiver();
        registerPowerSaveReceiver();
        // The location service is bound only when not bound already.
        if (!serviceBound) {
            Intent intent = new Intent(this, LonerLocationService.class);
            bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
        }
        accessDenied = false;
        setInstance(this);

        // Stored timer state from an earlier run is cleared.
        TimerPreferences.getInstance(LonerApplication.getAppContext()).clearAll();

        findViewById(R.id.confi_components).setVisibility(View.GONE);
        apiClient = new ConnectionManager();
        context = getApplicationContext();
        shutdownCounterRunning = false;
        checkInPending = false;
        // Key "fduAdress" is read as written, so the writer must use the same spelling.
        fduAddress = PreferenceStore.getString(MonitoringActivity.this,
                "fduAdress", null);
        // 200 is the default when no level was stored.
        fduBatteryLevel = PreferenceStore.getInt(MonitoringActivity.this,
                "fduBatteryValue", 200);
        // Main views before settings views, and both before anything that touches statusText or
        // the slider.
        initMainViews();
        initSettingsViews();
        manualCheckinEnabled = AppSettings.getInstance().isManualCheckinOn();
        phoneAlarmAudioEnabled = AppSettings.getInstance().isPhoneAlarmAudioEnabled();
        gpsCheckEnabled = AppSettings.getInstance().isGpsMotionOn();

        // The interval in seconds; remainingMillis starts full.
        checkinIntervalSeconds = AppSettings.getInstance().getCheckinTimerValue();
        remainingMillis = checkinIntervalSeconds * 1000;

        countdownLayout = findViewById(R.id.silentCountdownView);
        silentCountdownText = findViewById(R.id.silentCountdownTxt);

        // The static modes are reset because they keep values from an earlier instance.
        setAlertType(AlertConstants.AlertType.kAlertTypeNone);
        setTimerType(AlertConstants.TimerType.kTimerTypeNone);
        setTimerMode(AlertConstants.TimerMode.TimerNone);
        setStealthMode(AlertConstants.StealthMode.kSosStealChangeOff);
        // AppSettings' manual check-in flag follows the stored setting, and updateCheckinState
        // reads it.
        if (!manualCheckinEnabled) {
            statusText.setVisibility(View.INVISIBLE);
            AppSettings.getInstance().setManualCheckIn(false);

        } else {
            AppSettings.getInstance().setManualCheckIn(true);

        }
        checkinActive = false;
        // The emergency slider shows only when the emergency setting is on.
        if (AppSettings.getInstance().isEmergencyOn())
            findViewById(R.id.sliderLayoutId).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sliderLayoutId).setVisibility(View.GONE);


        remainingMillis = checkinIntervalSeconds * 1000;
        // Minutes to seconds; 15 becomes 900.
        durationSeconds = AppSettings.getInstance().getPushNotificationTimer() * 60;


        checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        // The handler must exist before startMonitoring, which may post the tick.
        countdownHandler = new Handler();
        startMonitoring();

        handler = new Handler();
        // The hold-to-stop counter starts with two ticks left.
        shutdownCounter = 2;
        primaryLayout = findViewById(R.id.shutdownTimerView);
        secondaryLayout = findViewById(R.id.tabViewComponent);
        primaryLayout.setAlpha(0.9f);
        infoText = findViewById(R.id.shutdownTxt);
        if (checkinTimer != null) {
            checkinTimer.cancel();
            checkinTimer = null;
        }
        // The timer is created here, but the task is scheduled only when shutdownRunnable runs.
        checkinTimer = new Timer();
        checkinTimerTask = new CheckinTimerTask();

        shutdownPressed = false;
        shutdownHandler = new Handler();
        // Creates a fresh Timer and task each time, since a cancelled java.util.Timer cannot
        // schedule again and a TimerTask can be scheduled only once; ticks start at once and
        // repeat every second.
        shutdownRunnable = new Runnable() {

            @Override
            public void run() {
                if (checkinTimer != null) {
                    checkinTimer.cancel();
                    checkinTimer = null;
                }
                checkinTimer = new Timer();
                if (checkinTimerTask != null) {
                    checkinTimerTask.cancel();
                    checkinTimerTask = null;
                }
                checkinTimerTask = new CheckinTimerTask();
                checkinTimer.schedule(checkinTimerTask, 0, timerInterval);
            }
        };

        checkInButton.setVisibility(View.VISIBLE);
        checkInButton.setOnClickListener(this);

        // Holding the button starts the shutdown countdown; releasing it cancels the countdown
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (shutdownHandler != null && shutdownRunnable != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        shutdownPressed = true;
                        checkInButton.setEnabled(false);
                        primaryLayout.setVisibility(View.VISIBLE);
                        overlayLayout.setVisibility(View.GONE);
                        secondaryLayout.setVisibility(View.INVISIBLE);
                        // Example: the press shows "3"; one second later the first tick shows "2"
                        // and lowers the counter to 1, the next shows "1" and lowers it to 0, and
                        // the third ends monitoring, about three seconds after the press.
                        infoText.setText("3");
                        shutdownCounterRunning = false;

                        shutdownHandler.removeCallbacks(shutdownRunnable);

                        shutdownHandler.postDelayed(shutdownRunnable, 1 * 1000);

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        shutdownPressed = false;
                        // The cancel path, which stops the timer and task and resets
                        // shutdownCounter to 2, runs only when the counter flag is true. Otherwise
                        // the release drops the pending start and restores the normal layout.
                        if (shutdownCounterRunning) {
                            LogFacade.logWithContext(MonitoringActivity.this,
                                    "MonitoringActivity :: shutdown cancelled.");
                            shutdownHandler.removeCallbacks(shutdownRunnable);

                            shutdownCounter = 2;
                            shutdownCounterRunning = false;
                            if (checkinTimer != null) {
                                checkinTimer.cancel();
                                checkinTimer = null;
                            }
                            if (checkinTimerTask != null) {
                                checkinTimerTask.cancel();
                                checkinTimerTask = null;
                            }
                            primaryLayout.setVisibility(View.INVISIBLE);
                            overlayLayout.setVisibility(View.VISIBLE);
                            secondaryLayout.setVisibility(View.VISIBLE);
                            checkInButton.setEnabled(true);
                            infoText.setText("");
                            // With no network, the network-lost dialog or overlay is shown again
                            // after a cancelled shutdown.
                            if (!NetworkUtils.isNetworkConnected(MonitoringActivity.this)) {
                                handleNetworkLost();
                            }

                        } else {
                            // A release within the first second drops the pending start, so a
                            // short tap never starts the ticking.
                            shutdownHandler.removeCallbacks(shutdownRunnable);
                            checkInButton.setEnabled(true);
                            secondaryLayout.setVisibility(View.VISIBLE);
                            overlayLayout.setVisibility(View.VISIBLE);
                            primaryLayout.setVisibility(View.INVISIBLE);


                        }
                    }
                    // The touch is consumed so the button does not also get a click.
                    return true;
                }
                // Before the handler and runnable exist, touches pass on.
                return false;
            }

        });
        // Device info is sent to the server on start.
        ConnectRequestManager.sendDeviceInfo(MonitoringActivity.this, MonitoringActivity.this);
        startForegroundServiceDelayed();

        // Location provider changes reach the location receiver.
        locationReceiver = getLocationReceiver();
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        connectivityReceiver = new NetworkChangeReceiver();
        // Connectivity broadcasts reach the network change receiver.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        setupReceivers();

        // The first time, the push dialog is shown for the current push state and the shown flag
        // is saved; afterwards it appears only while push notifications are off.
        if (!AppSettings.getInstance().isPushNotificationAppeared()) {
            if (AppSettings.getInstance().isPushNotificationOn()) {
                showPushNotificationDialog(true);
            } else {
                showPushNotificationDialog(false);
            }
            AppSettings.getInstance().setPushNotificationAppeared(true);
        } else {
            if (!AppSettings.getInstance().isPushNotificationOn()) {
                showPushNotificationDialog(false);
            }
        }

    }

    // Ends monitoring: stops the monitor loop, cleans up the alert handler, tells the wearable,
    // stops retries, silences alerts, releases resources and clears the instance.
    @Override
    protected void onDestroy() {

        super.onDestroy();
        stopLocationMonitor();
        LogFacade.logWithContext(MonitoringActivity.this,
                "MonitoringActivity ::cleanup :: onDestroy");
        if (alertHandler != null) {
            alertHandler.cleanupResources();
        }

        if (uartService != null) {

            uartService.sendWearMessage("/MONITOR-STOP", AlertConstants.MONITOR_STOP_PAYLOAD);
        }
        LonerApplication.instance.stopRetry();

        LogFacade.logWithContext(MonitoringActivity.this,
                "MonitoringActivity ::cleanup :: onDestroy");
        VibrationManager.finishVibration();
        stopAlarmIfEnabled();
        releaseResources();
        ActivityLauncher.cancelAllNotifications();
        unregisterScreenReceiver();
        ActivityLauncher.cancelAllNotifications();

        AlertCleaner.cleanup();

        // With instance null, a pending expiry task skips the missed check-in flow.
        setInstance(null);
        // A linked device goes back to scanning, and the static service reference is cleared.
        if (uartService != null) {
            if (uartService.isDeviceLinked())
                uartService.startDeviceScan();
            uartService = null;
        }

    }

    // Called at the end of onCreate. Every receiver this screen listens to is registered by then
    // (the acknowledgement, unauthorized and power-save receivers first, the location and
    // connectivity receivers just before), so there is nothing more to set up here.
    private void setupReceivers() {
    }

	// Only logs the event.
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogFacade.logWithContext(this,"MonitoringActivity :: onLowMemory : App may be killed");
	}

	// Notifications are cleared when the screen comes back with a new intent.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ActivityLauncher.cancelAllNotifications();
		ActivityLauncher.cancelAllNotifications();
	}

	// Takes a wake lock while the countdown runs.
	@Override
	protected void onPause() {
		super.onPause();
		acquireWakeLock();

	}

	// Restores the fields saved in onSaveInstanceState under the same keys, then restarts
	// monitoring from the restored remainingMillis. Key names differ from field names, so
	// onSaveInstanceState is the reference for the pairing.
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		checkinActive = savedInstanceState
				.getBoolean("isCountdownRunningBool");
		// Enum fields are saved as their names and parsed with valueOf, so each saved name must
		// match a constant.
		timerType = TimerType.valueOf(savedInstanceState.getString("currentTimerType"));
		timerMode = TimerMode.valueOf(savedInstanceState
				.getString("currentTimerCount"));
		remainingMillis = savedInstanceState.getLong("startTimeLng");
		checkInMinuteCount = savedInstanceState
				.getLong("countValueWatch");
		checkinCount = savedInstanceState.getInt("mTimerCount");
		timerEnabled = savedInstanceState.getBoolean("isTimerEnable");
		checkInNeeded = savedInstanceState.getBoolean("isTimerStart");
		checkinAck = savedInstanceState
				.getString("isTimerReset");
		alertSent = savedInstanceState.getBoolean("isCheckInActive");
		watchConnected = savedInstanceState
				.getBoolean("isWatchConnected");
		checkinAlertDismissed = savedInstanceState
				.getBoolean("isCheckinAlertDismissedBool");
		checkinAlert = savedInstanceState
				.getBoolean("isCheckinalert");
		locationTracking = savedInstanceState
				.getBoolean("isStopMonitor");		
		connectedToNetwork = savedInstanceState
				.getBoolean("isConnectedToNetwork");
		checkInRequired = savedInstanceState
				.getBoolean("isCountdownTimer");		
		fduAddress = savedInstanceState.getString("fduAddressStr");
		fduBatteryLevel = savedInstanceState
				.getInt("fduBatteryValueInt");
		checkinIntervalSeconds = savedInstanceState
				.getLong("checkinTimerValueLng");
		isAlertShown = savedInstanceState
				.getBoolean("areManualCheckinsRequiredBool");
		gpsCheckEnabled = savedInstanceState
				.getBoolean("useGPSMotionBool");
		accessDenied = savedInstanceState.getBoolean("isAccessDenied");
		fduConnected = savedInstanceState
				.getBoolean("fduConnectionStateBool");
		shutdownCounter = savedInstanceState
				.getInt("stopCountdownCounter");
		shutdownPressed = savedInstanceState
				.getBoolean("isStopPressed");
		shutdownCounterRunning = savedInstanceState
				.getBoolean("isShutdownCounterRunning");
		countdownSeconds = savedInstanceState
				.getInt("silentCountdownCounter");
		serviceBound = savedInstanceState
				.getBoolean("isLocationServiceBound");
		uartServiceBound = savedInstanceState
				.getBoolean("isUARTServiceBound");
		isAlertCheckin = savedInstanceState
				.getBoolean("isWearAlertCheckIn");
		checkInPending = savedInstanceState
				.getBoolean("isLocationSwitchedToHigh");
		callOngoing = savedInstanceState
				.getBoolean("isCallOnGoing");

		timerText = savedInstanceState.getString("countDownTime");
		checkinMinutes = savedInstanceState
				.getLong("currentTime");
		lastSosBatteryLevel = savedInstanceState
				.getInt("sosbatteryStatus");
		durationSeconds = savedInstanceState
				.getInt("pushNotificationTimer");
		alertType = AlertType.valueOf(savedInstanceState.getString("currentAlertType"));
		stealthMode = StealthMode.valueOf(savedInstanceState
				.getString("currentModeChange"));
		TimerConfig.getInstance().setTimerEnabled(savedInstanceState.getBoolean("TimerConfigEnable"));
		// The old runnables are removed before startMonitoring builds new ones.
		if (countdownHandler != null) {
			countdownHandler.removeCallbacks(countdownRunnable);
			countdownHandler.removeCallbacks(countdownStopRunnable);

		}
		startMonitoring();
	}

	// Releases the wake lock, clears alertSent and the shutdown flag, resets the slider and hides
	// a silent countdown layout.
	@Override
	protected void onResume() {
		super.onResume();

		releaseWakeLock();
		alertSent = false;
		shutdownCounterRunning = false;
		slider.setProgress(0);
		if (countdownLayout.getVisibility() == View.VISIBLE)
			countdownLayout.setVisibility(View.GONE);
		ActivityLauncher.cancelAllNotifications();
	}

	// Enum fields are saved through String.valueOf, giving their constant names.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isCountdownRunningBool",
				checkinActive);
		outState.putString("currentTimerType",
				String.valueOf(timerType));
		outState.putString("currentTimerCount",
				String.valueOf(timerMode));
		outState.putLong("startTimeLng", remainingMillis);
		outState.putLong("countValueWatch", checkInMinuteCount);
		outState.putInt("mTimerCount", checkinCount);
		outState.putBoolean("isTimerEnable", timerEnabled);
		outState.putBoolean("isTimerStart", checkInNeeded);
		outState.putString("isTimerReset", checkinAck);
		outState.putBoolean("TimerConfigEnable", TimerConfig.getInstance().isTimerEnabled());
		outState.putBoolean("isCheckInActive", alertSent);
		outState.putBoolean("isWatchConnected", watchConnected);
		outState.putBoolean("isCheckinAlertDismissedBool",
				checkinAlertDismissed);
		outState.putBoolean("isCheckinalert", checkinAlert);
		outState.putBoolean("isStopMonitor", locationTracking);
		outState.putBoolean("isConnectedToNetwork", connectedToNetwork);
		outState.putBoolean("isCountdownTimer", checkInRequired);
		outState.putString("fduAddressStr", fduAddress);
		outState.putInt("fduBatteryValueInt", fduBatteryLevel);		
		outState.putLong("checkinTimerValueLng",
				checkinIntervalSeconds);
		outState.putBoolean("areManualCheckinsRequiredBool",
				isAlertShown);
		outState.putBoolean("useGPSMotionBool",
				gpsCheckEnabled);
		outState.putBoolean("isAccessDenied", accessDenied);
		outState.putBoolean("fduConnectionStateBool", fduConnected);
		outState.putInt("stopCountdownCounter", shutdownCounter);
		outState.putBoolean("isStopPressed", shutdownPressed);
		outState.putBoolean("isShutdownCounterRunning",
				shutdownCounterRunning);
		outState.putInt("silentCountdownCounter", countdownSeconds);
		outState.putBoolean("isLocationServiceBound", serviceBound);
		outState.putBoolean("isUARTServiceBound", uartServiceBound);
		outState.putBoolean("isWearAlertCheckIn", isAlertCheckin);
		outState.putBoolean("isLocationSwitchedToHigh",
				checkInPending);
		outState.putBoolean("isCallOnGoing", callOngoing);
		outState.putString("countDownTime", timerText);
		outState.putLong("currentTime", checkinMinutes);
		outState.putInt("sosbatteryStatus",
				lastSosBatteryLevel);
		outState.putInt("pushNotificationTimer",
				durationSeconds);		
		outState.putString("currentAlertType",
				String.valueOf(alertType));
		outState.putString("currentModeChange",
				String.valueOf(stealthMode));
	}

	// The check-in button is shown whenever the screen starts.
	@Override
	protected void onStart() {
		super.onStart();
		checkInButton.setVisibility(View.VISIBLE);
	}

	// Dispatches on task id: 4 sends the location; 5 sends it and finishes a pending alert
	// check-in; 17 finishes a pending alert check-in; 27, with a location service, sends it,
	// starts a fresh interval, finishes the check-in and returns; 26 counts a check-in, starts a
	// fresh interval, finishes it and broadcasts that the screen closed.
	@Override
	public void onSuccess(int taskId, JSONObject jResponse, String type) {
		LogFacade.logWithContext(this, "MonitoringActivity :: onSuccess : StaskId : " + taskId);
		if (taskId == 4) {
			if (locationService != null) {
				locationService.sendBestLocationToServer();
			}
		}
		if (taskId == 5 && locationService != null) {
			dismissProgress();
			AndroidUtility.placeholder(String.valueOf(getText(R.string.sending_location_after_check_in)));
			locationService.sendBestLocationToServer();
			if (isAlertCheckin) {
				alertHandler.completeCheckIn();
				isAlertCheckin = false;
			}
			LogFacade.logWithContext(this, "MonitoringActivity ::  Alert check-in done");
		} else if (taskId == 17 && isAlertCheckin) {
			dismissProgress();
			alertHandler.completeCheckIn();
			isAlertCheckin = false;
			LogFacade.logWithContext(this, "MonitoringActivity :: Alert check-in done");
		}

		if (taskId == 27) {
			if (locationService != null) {
				locationService.sendBestLocationToServer();
				resetCheckinTimer();
				alertHandler.completeCheckIn();
				LogFacade.logWithContext(this, "MonitoringActivity :: Alert check-in done");
				return;
			}
		}

		if (taskId == 26) {
			checkinCount++;
			resetCheckinTimer();
			alertHandler.completeCheckIn();
			LogFacade.logWithContext(this, "MonitoringActivity :: manual check in done");
			Intent intent = new Intent("ACTION_CLOSED_ACTIVITY_RECIEVED");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	public void onWearableDisconnect() {
		LogFacade.logWithContext(this, "MonitoringActivity ::WearableDisconnect");
		logAnalyticsEvent("watch_disconnected", "watch is disconnected from Loner Mobile");
		watchConnected = false;
		watchConnectionIcon.setVisibility(View.INVISIBLE);

	}

	// Fall and no-motion alerts both open the pending countdown as fall detected; emergency,
	// silent and missed check-in prepare their own states. Each type then goes to the handler.
	@Override
	public void onAlertReceived(AlertType type) {
		if (type == AlertConstants.AlertType.kAlertTypeFallDetected || type == AlertConstants.AlertType.kAlertTypeNoMotion) {
			cancelShutdown();
			navigateToPendingCountdown(AlertConstants.AlertType.kAlertTypeFallDetected);
		} else {
			if (type == AlertConstants.AlertType.kAlertTypeEmerency) {
				restartMonitoring();
			} else if (type == AlertConstants.AlertType.kAlertTypeSilent) {
				restartAlertState();
			} else if (type == AlertConstants.AlertType.kAlertTypeMissedCheckin) {
				navigateToMissedCheckin();
			}
		}

		alertHandler.handleAlertAction(type);
	}

	@Override
	public void onAlertFrom(String sourceName, boolean isAlert) {
		// Compares by text, so a built-up string with the same text matches as well.
		if ("Duo".equals(sourceName)) {
			if (isAlert) {
				logAnalyticsEvent("alert_from_duo",
						"Alert received from DUO");
			} else {
				logAnalyticsEvent("ack_from_duo",
						"Acknowledgement received from DUO");
			}
		} else if ("SOS".equals(sourceName)) {
			if (isAlert) {
				logAnalyticsEvent("alert_from_sos_button",
						"Alert received from SOS button");
			} else {
				logAnalyticsEvent("ack_from_sos_button",
						"Acknowledgement received from SOS button");
			}
		} else if ("Watch".equals(sourceName)) {
			if (isAlert) {
				logAnalyticsEvent("alert_from_watch", "Alert received from watch");
			} else {
				logAnalyticsEvent("ack_from_watch",
						"Acknowledgement received from watch");
			}

		}
	}

	@Override
	public void onDuoDisconnected(String source) {
		setStealthMode(StealthMode.kSosStealChangeOff);
		alarmController.dismissDialog();
		LogFacade.logWithContext(this, "MonitoringActivity ::onDuoDisconnected");
		updateConnectionIcons(false);
		updateTabButtons();
		updateMonitoringViews();
		updateTabState();
		// -1 forgets the last handled battery level after the device drops.
		lastSosBatteryLevel = -1;
	}

	// Sends /MONITOR-START with remainingMillis plus checkinIntervalMs, so 900000 ms is sent as
	// "902000"; the pending alert state follows a second later.
	@Override
	public void sendMonitorStart() {
		if (uartService != null) {
			uartService.sendStartMonitorWhenNodeReady("/MONITOR-START",
					String.valueOf(remainingMillis + checkinIntervalMs));
			sendPendingAlert();
		}
	}

		/**
	 * Sets the timer type matching the given display text.
	 *
	 * @param timerTypeText String representing the timer type.
	 */
		public void setTimerTypeFromText(String timerTypeText) {
		// Text that matches none of the five leaves the timer type unchanged.
		if (timerTypeText.equals(String.valueOf(getText(R.string.never)))) {
			setTimerType(TimerType.kTimerTypeNever);
		} else if (timerTypeText.equals(String.valueOf(getText(
				R.string.until_turned_off)))) {
			setTimerType(TimerType.kTimerTypeUntilTurnedOff);
		} else if (timerTypeText.equals(String.valueOf(getText(
				R.string.until_a_specific_item)))) {
			setTimerType(TimerType.kTimerTypeUntilSpecificTime);
		} else if (timerTypeText.equals(String.valueOf(getText(R.string.once)))) {
			setTimerType(TimerType.kTimerTypeOnce);
		} else if (timerTypeText.equals(String.valueOf(getText(R.string.twise)))) {
			setTimerType(TimerType.kTimerTypeTwise);
		}
	}

	// If the interval ran out during the call and no alert is active, the alarm, vibration and
	// prompt expiry start again.
	@Override
	public void onPhoneCallEnded() {
		callOngoing = false;
		LogFacade.logWithContext(this, "MonitoringActivity ::onPhoneCallEnded");
		logDebug("MonitoringActivity :: onPhoneCallEnded");
		if (!checkinActive && remainingMillis < 0 && getAlertType() == AlertConstants.AlertType.kAlertTypeNone) {
			startAlarmIfEnabled();
			VibrationManager.startRepeatingVibration();
			restartCheckinTimer();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	// Back does nothing, so the screen is left only through the stop countdown or the other exit
	// flows.
	@Override
	public void onBackPressed() {
		// disable behaviour
	}

	// The silent countdown, run every second on a Timer thread with each step moved to the UI
	// thread. Starting at 4, the runs show 4, 3, 2, 1 and 0, and the sixth run, about five seconds
	// in, finds -1 and fires the silent alert; a released slider stops it early.
	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityLauncher.cancelAllNotifications();

					// Below zero the timer stops; online with no prompt the silent alert fires and
					// its screen opens, otherwise the countdown is reset.
					if (countdownSeconds < 0) {

						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}

						if (NetworkUtils
								.isNetworkConnected(MonitoringActivity.this)) {
									if (dialog == null) {
										LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: Silent Alert countdown complete");
										triggerSilentAlert();
										navigateToSilentScreen();
										Intent intent = new Intent(MonitoringActivity.this,
												SilentAlertActivity.class);
										startActivity(intent);

										overridePendingTransition(
												R.anim.fade_in,
												R.anim.fade_out);
									} else {

										// Restoring 4 matches the "4" written to silentCountdownText on
										// unlock, so the next silent countdown starts from the
										// same value.
										countdownSeconds = 4;
										countdownLayout.setVisibility(View.GONE);
									}
								} else {

							countdownSeconds = 4;
							countdownLayout.setVisibility(View.GONE);

						}
						// cancel() belongs to this TimerTask, so the task does not run again.
						cancel();
					} else if (SliderUnlockWidget.unlocked) {

						// A released slider resets the countdown and restores the normal layout.
						countdownSeconds = 4;

						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}
						countdownLayout.setVisibility(View.GONE);
						slider.setProgress(0);
						checkInButton.setVisibility(View.VISIBLE);
						silentCountdownText.setText("4");
						// If the interval ran out meanwhile, the check-in prompt is shown now.
						if (!checkinActive && remainingMillis <= 0) {
							LogFacade.logWithContext(MonitoringActivity.this,
									"MonitoringActivity ::check-in required called from silent task=> Priority");
							handleCheckinRequired(getString(R.string.checkin_required));
						}

					} else {
						if (countdownSeconds >= 0) {
							silentCountdownText.setText("" + countdownSeconds);
							VibrationManager.pulseVibration();
						}
						// At 0 the vibration restarts.
						if (countdownSeconds == 0) {
							VibrationManager.restartVibration();
						}
						countdownSeconds--;

					}
	   }
			});
		}
	}

	// Runs every second on its Timer's thread, with each tick done on the UI thread. The first
	// tick sets shutdownCounterRunning, which lets a release take the full cancel path.
	class CheckinTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					primaryLayout.setVisibility(View.VISIBLE);
					secondaryLayout.setVisibility(View.INVISIBLE);
					shutdownCounterRunning = true;


						// Shutdown counter: each tick while the stop button is held shows
						// shutdownCounter and decrements it; when it reaches zero monitoring is
						// deactivated on the server and the startup screen is shown.
						if (shutdownCounter <= 0) {
							// The task stops before the exit steps, so no later tick repeats them.
							cancel();
							LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity ::Stop monitoring .. shutdown counter expired. Returning to startup screen.");
							logAnalyticsEvent("stop_monitor", "Stop monitor button clicked");								
							callMonitorApi("deactive", false);
							returnToStartupScreen();
						} else {
							// A release seen by a tick puts the counter back to 2, cancels the
							// timer and restores the layout.
							if (!shutdownPressed) {
								shutdownCounter = 2;
								if (checkinTimer != null) {
									checkinTimer.cancel();
									checkinTimer = null;
								}
								primaryLayout.setVisibility(View.INVISIBLE);
								secondaryLayout.setVisibility(View.VISIBLE);
								infoText.setText("");
							} else {
								infoText.setText("" + shutdownCounter);
								shutdownCounter--;
							}
						}

				}
			});
		}
	}
}
