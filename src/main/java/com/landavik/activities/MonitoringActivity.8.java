package com.landavik.activities;

import app.alert.CallStateHandler;
import alert.CheckinTrigger;
import alert.DataCleaner;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.TimerConfig;
import app.alert.TimerPreferences;
import alert.Utility;
import app.alert.VibrationManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.NetworkChangeReceiver;
import com.landavik.utils.SliderUnlockWidget;
import app.countdown.ConnectRequestManager;
import app.countdown.RetryCallback;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import app.network.ConnectionManager;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import service.LonerServiceInitListener;
import app.ui.LearnMoreDialog;
import wear.VBttnHandler;
import wear.WearInitListener;

/**
 * Main monitoring screen. It drives the check-in countdown, the hold-to-shutdown overlay, the
 * device and network status dialogs and the tab panels. It also relays timer state to the wear and
 * BLE side through the shared UartService.
 */
@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility"})
public class MonitoringActivity extends LonerActivity
        implements
        View.OnClickListener,
        SliderUnlockWidget.SliderListener,
        BleConnectionListener,
        AlertFlowCallback,
        Animation.AnimationListener,
        RetryCallback,
        CallStateHandler,
        LonerServiceInitListener,
        WearInitListener,
        VBttnHandler {
    // Static, so the last read value is visible to other classes without an instance. onCreate
    // reloads it from preferences and falls back to 200 when nothing is stored.
    public static int fduBatteryLevel = 0;
    // Static, so the reference outlives any single activity instance, including a recreate() on
    // configuration change. Only onDestroy sets it back to null.
    private static UartService uartService = null;
    private Handler checkinHandler;
    private Runnable countdownRunnable;
    private Runnable countdownStopRunnable;
    boolean accessDenied;
    long checkinMinutes;
    boolean shutdownPressed;
    NetworkChangeReceiver bluetoothStateReceiver;

    boolean shutdownCounterRunning;
    boolean fduConnected;
    private Handler shutdownHandler;
    private Runnable shutdownRunnable;
    long checkInTimestamp;
    Timer checkinTimer;
    boolean timerEnabled;
    CheckinTimerTask checkinTimerTask;
    RelativeLayout primaryLayout, secondaryLayout;
    private long checkinIntervalSeconds;
    private Button batteryButton, bluetoothButton, bluetoothButton2;
    private EditText notesInput;
    private Handler countdownHandler;
    Handler handler;
    private long remainingMillis;
    private boolean appActive;
    private String fduAddress;
    private boolean serviceBound;
    private LocationReceiver bluetoothReceiver;
    private boolean checkInPending;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver vbttnReceiver;
    private ServiceConnection locationConnection;
    private LinearLayout mainLayout, bluetoothPanel, batteryPanel, powerPanel;
    private RelativeLayout powerLayout;
    boolean isAlertShown;
    boolean fduPressed;
    private Animation showAnimation, hideAnimation;
    public TextView statusText;
    TextView infoText, silentCountdownText;
    private Button cancelButton, actionButton, checkInButton;
    private Runnable checkinExpiryTask;
    public Context context;
    private LearnMoreDialog learnMoreDialog;
    private HandlerThread handlerThread;
    private int alertCounter;
    private boolean alertSent = false;
    private int countdownSeconds;
    private BroadcastReceiver cancelCheckinReceiver;
    private boolean checkinAlertDismissed;
    private boolean checkinActive;
    RelativeLayout countdownLayout;
    int checkinCount;
    private boolean manualCheckinEnabled;
    private boolean gpsCheckEnabled;
    private boolean silentModeEnabled;
    private AlertActionHandler alertHandler;
    ConnectionManager apiClient;

    // The tab buttons were disabled in onAnimationStart and are re-enabled here, so taps during an
    // animation are ignored. The panels are hidden only after the hide animation finishes.
    @Override
    public void onAnimationEnd(Animation animation) {
        batteryButton.setEnabled(true);
        bluetoothButton2.setEnabled(true);
        ((Button) findViewById(R.id.tabBtnPower)).setEnabled(true);
        if (animation.equals(hideAnimation)) {
            mainLayout.setVisibility(View.GONE);
            mainLayout.setEnabled(true);
            powerLayout.setVisibility(View.GONE);
            batteryPanel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            bluetoothPanel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            powerPanel.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Tab buttons are disabled for the whole animation and turned back on in onAnimationEnd.
        batteryButton.setEnabled(false);
        bluetoothButton2.setEnabled(false);
        ((Button) findViewById(R.id.tabBtnPower)).setEnabled(false);
        if (animation.equals(showAnimation))
            mainLayout.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCheckinWithNotes:
                // Check-in requires network; without it the tap does nothing.
                if (NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
                    alertSent = true;

                    LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: Check-in button clicked");
                    alertSent = true;
                    if (uartService != null) {
                        uartService.clearMotionState();
                    }
                    // The receiver listens for local "IF_CHECKIN" broadcasts while CheckinActivity
                    // is open.
                    LocalBroadcastManager.getInstance(MonitoringActivity.this).registerReceiver(cancelCheckinReceiver,
                            new IntentFilter("IF_CHECKIN"));
                    Intent intent = new Intent(MonitoringActivity.this, CheckinActivity.class);
                    intent.putExtra("CHECINFOR", CheckinTrigger.CHECKIN_PRESSED);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case R.id.btnSetTimerButton:

                if (NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
                    LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: Set Timer button clicked");
                    Intent intent = new Intent(MonitoringActivity.this, SetTimerActivity.class);
                    // The request code is 102, but onActivityResult decides by the result code
                    // that comes back.
                    startActivityForResult(intent, 102);

                    super.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                break;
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
            case R.id.tabBtnConnectDevice:
                // Device search starts only for the vbttn BLE device type; other types ignore the
                // tap.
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
                    // The assignment stores the "disconnected" preference into fduConnected as
                    // part of the test. The connected message appears only when that flag is true
                    // and the stored address is non-empty.
                    if ((fduConnected = PreferenceStore.getBoolean2(MonitoringActivity.this,
                            "disconnected", false))
                            && !fduAddress.equalsIgnoreCase("")) {
                        Utility.showAlertDialog(this, null, Utility.getStringResource(R.string.fdu_connected, getApplicationContext()),
                                Utility.getStringResource(R.string.okay, getApplicationContext()), false);
                    } else {
                        AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(this);
                        alertDialogbuilder.setMessage(Utility
                                .getStringResource(R.string.fdu_disconnected,
                                        getApplicationContext()));
                        alertDialogbuilder
                                .setNegativeButton(
                                        Utility.getStringResource(
                                                R.string.okay,
                                                getApplicationContext()),
                                        null);
                        alertDialogbuilder.show();
                    }
                break;

            case R.id.ivNetworkActive:
                LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity ::  Network connectivity icon clicked");
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Utility.showAlertDialog(this,
                            null,
                            Utility.getStringResource(R.string.network_lost_error_dialog, this.getApplicationContext()),
                            Utility.getStringResource(R.string.okay, this.getApplicationContext()), false);
                } else {
                    Utility.showAlertDialog(this,
                            null,
                            Utility.getStringResource(R.string.network_connected_error_dialog, this.getApplicationContext()),
                            Utility.getStringResource(R.string.okay, this.getApplicationContext()), false);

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
            // -1 marks a freshly started timer cycle.
            checkinCount = -1;

            long remainingTimerSeconds = AppSettings.getInstance().getCheckinTimerValue();
            checkinIntervalSeconds = remainingTimerSeconds;
            // Seconds are converted to milliseconds, then to whole minutes, which truncates. For
            // example, 900 s gives 900000 ms and 15 minutes, while 90 s gives 1 minute.
            remainingMillis = remainingTimerSeconds * 1000;
            checkinMinutes = TimeUnit.MILLISECONDS
                    .toMinutes(remainingMillis);
            String repeatType = TimerConfig.getInstance().getRepeatType();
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

            if (countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler.removeCallbacks(countdownStopRunnable);

                // removeCallbacksAndMessages(null) drops everything queued on this handler, not
                // just the two named runnables. Without it, an old countdown could keep ticking
                // next to the new one.
                countdownHandler.removeCallbacksAndMessages(null);
            }

            if (checkinHandler != null) {
                checkinHandler.removeCallbacks(checkinExpiryTask);
                checkinHandler.removeCallbacksAndMessages(null);
            }


            // The countdown restarts from the new value only after the queue was cleared above.
            // This relies on countdownHandler having been created in onCreate.
            countdownHandler.post(countdownRunnable);
            timerEnabled = true;
            if (uartService != null) {
                // The timestamp is reset before the acknowledgement carries the new remaining time
                // in milliseconds.
                checkInTimestamp = 0;
                uartService.sendCheckInStatus("/CHECK-ACK", String.valueOf(remainingMillis), "true");

            }

        // 60: the check-in timer was disabled
        } else if (resultCode == 60) {
            if (uartService != null)
                uartService.sendWearMessage("/TIMER", "false");
            AppSettings.getInstance().setManualCheckIn(false);
            ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(com.landavik.R.string.check_in_timer_completed)));
            LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity :: onActivityResult : Check-in timer disabled");
            // Disabling the timer sets the device mode and monitor state to none and wipes the
            // stored timer preferences, so no old countdown state survives.
            setDeviceMode(AlertConstants.TimerType.kTimerTypeNone);
            setMonitorState(AlertConstants.MonitorState.TimerNone);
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
                // checkinActive is cleared only when the countdown handler exists.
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

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The activity is rebuilt on every configuration change, so onCreate runs again: receivers
        // are registered again and timers recreated. The static uartService is kept.
        recreate();

    }

    int durationSeconds;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitoring_screen);

        LogFacade.logWithContext(MonitoringActivity.this,
                "MonitoringActivity :: onCreate");

        setAlertMode(LonerActivity.AlertMode.DISABLE);
        setAppState(LonerActivity.AppState.kApplicationStateNormal);
        registerDuoAckReceiver();
        registerWearAckReceiver();
        registerUnauthorizedReceiver();
        registerPowerSaveReceiver();
        // The location service is bound only while not already bound.
        if (!serviceBound) {
            Intent intent = new Intent(this, LonerLocationService.class);
            bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
        }
        accessDenied = false;
        setInstance(this);

        // Stored timer state is cleared on every creation, so a new screen always starts without a
        // running check-in timer.
        TimerPreferences.getInstance(LonerApplication.getAppContext()).clearAll();

        findViewById(R.id.confi_components).setVisibility(View.GONE);
        apiClient = new ConnectionManager();
        context = getApplicationContext();
        shutdownCounterRunning = false;
        checkInPending = false;
        fduAddress = PreferenceStore.getString2(MonitoringActivity.this,
                "fduAdress", null);
        // When no value is stored, 200 is used.
        fduBatteryLevel = PreferenceStore.getInt2(MonitoringActivity.this,
                "fduBatteryValue", 200);
        initFduStatus();
        manualCheckinEnabled = AppSettings.getInstance().isManualCheckinOn();
        silentModeEnabled = AppSettings.getInstance().isPhoneAlarmAudioEnabled();
        gpsCheckEnabled = AppSettings.getInstance().isGpsMotionOn();

        checkinIntervalSeconds = AppSettings.getInstance().getCheckinTimerValue();
        remainingMillis = checkinIntervalSeconds * 1000;

        countdownLayout = findViewById(R.id.silentCountdownView);
        silentCountdownText = findViewById(R.id.silentCountdownTxt);

        setAlertType(AlertConstants.AlertType.kAlertTypeNone);
        setDeviceMode(AlertConstants.TimerType.kTimerTypeNone);
        setMonitorState(AlertConstants.MonitorState.TimerNone);
        setDeviceListener(AlertConstants.StealthMode.kSosStealChangeOff);
        // The manual check-in setting read above is written back, so AppSettings matches the
        // visible state.
        if (!manualCheckinEnabled) {
            statusText.setVisibility(View.INVISIBLE);
            AppSettings.getInstance().setManualCheckIn(false);

        } else {
            AppSettings.getInstance().setManualCheckIn(true);

        }
        checkinActive = false;
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        if (AppSettings.getInstance().isEmergencyOn())
            findViewById(R.id.sliderLayoutId).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sliderLayoutId).setVisibility(View.GONE);


        remainingMillis = checkinIntervalSeconds * 1000;
        // The push notification timer is stored in minutes; 5 gives 300 seconds.
        durationSeconds = AppSettings.getInstance().getPushNotificationTimer() * 60;


        // toMinutes truncates. For example, 150 s becomes 150000 ms and then 2 minutes.
        checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        countdownHandler = new Handler();
        startMonitoring2();

        handler = new Handler();
        // 2 is also the value restored when a shutdown hold is cancelled.
        alertCounter = 2;
        primaryLayout = (RelativeLayout) findViewById(R.id.shutdownTimerView);
        secondaryLayout = (RelativeLayout) findViewById(R.id.tabViewComponent);
        primaryLayout.setAlpha(0.9f);
        infoText = (TextView) findViewById(R.id.shutdownTxt);
        // An existing Timer is cancelled first so its thread does not keep running beside the new
        // one.
        if (checkinTimer != null) {
            checkinTimer.cancel();
            checkinTimer = null;
        }
        checkinTimer = new Timer();
        checkinTimerTask = new CheckinTimerTask();

        shutdownPressed = false;
        shutdownHandler = new Handler();
        // Each run cancels and replaces both the Timer and the task, then ticks every 1000 ms
        // starting at once. A cancelled java.util.Timer cannot schedule again, and a TimerTask can
        // be scheduled only once, so fresh instances are needed every time.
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
                checkinTimer.schedule(checkinTimerTask, 0, 1000);
            }
        };

        checkInButton.setVisibility(View.VISIBLE);
        checkInButton.setOnClickListener(this);

        // Holding the button starts the shutdown countdown; releasing it cancels the countdown
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (shutdownHandler != null && shutdownRunnable != null) {
                    // On press, the overlay shows "3" and the tab and main views are hidden. The
                    // runnable is removed before posting, so repeated presses leave only one
                    // pending start.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        shutdownPressed = true;
                        checkInButton.setEnabled(false);
                        primaryLayout.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.GONE);
                        secondaryLayout.setVisibility(View.INVISIBLE);
                        infoText.setText("3");
                        shutdownCounterRunning = false;

                        shutdownHandler.removeCallbacks(shutdownRunnable);

                        // The per-second ticking starts only after 1 s of holding, so a short tap
                        // never starts it.
                        shutdownHandler.postDelayed(shutdownRunnable, 1 * 1000);

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        shutdownPressed = false;
                        // The cancel path, which stops the timer and task and resets alertCounter
                        // to 2, runs only when the counter flag is true. Otherwise the release
                        // just restores the normal layout.
                        if (shutdownCounterRunning) {
                            LogFacade.logWithContext(MonitoringActivity.this,
                                    "MonitoringActivity :: shutdown cancelled.");
                            shutdownHandler.removeCallbacks(shutdownRunnable);

                            alertCounter = 2;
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
                            mainLayout.setVisibility(View.VISIBLE);
                            secondaryLayout.setVisibility(View.VISIBLE);
                            checkInButton.setEnabled(true);
                            infoText.setText("");
                            // With no network, the overlay is also hidden after a cancelled
                            // shutdown.
                            if (!NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
                                hideOverlay();
                            }

                        } else {
                            checkInButton.setEnabled(true);
                            secondaryLayout.setVisibility(View.VISIBLE);
                            mainLayout.setVisibility(View.VISIBLE);
                            primaryLayout.setVisibility(View.INVISIBLE);


                        }
                    }
                    // Returning true consumes the touch, so the button's click handling does not
                    // fire. It returns false only when the shutdown handler or runnable is
                    // missing.
                    return true;
                }
                return false;
            }

        });
        ConnectRequestManager.sendDeviceInfo(MonitoringActivity.this, MonitoringActivity.this);
        // The foreground service start is delayed rather than started inline.
        startForegroundServiceDelayed();

        bluetoothReceiver = getLocationReceiver();
        // Location provider changes, for example GPS being switched on or off, are delivered to
        // this receiver.
        registerReceiver(bluetoothReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        bluetoothStateReceiver = new NetworkChangeReceiver();
        // This receiver gets connectivity change broadcasts.
        registerReceiver(bluetoothStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        setupReceivers();

        // The dialog appears exactly once on first launch, matching the current push setting.
        // After that it shows only while push notifications are off.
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

    @Override
    protected void onDestroy() {

        // The wear side gets MONITOR-STOP while uartService is still set, because the reference is
        // cleared only at the end.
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
        // Launcher state is reset and the screen receiver unregistered before the instance is
        // cleared.
        ActivityLauncher.reset();
        unregisterScreenReceiver();
        ActivityLauncher.reset();

        DataCleaner.cleanup();

        // The instance is cleared before the service reference, so nothing reaches this activity
        // through setInstance afterwards.
        setInstance(null);
        if (uartService != null) {
            // A linked device triggers a new scan before the static reference is dropped.
            if (uartService.isDeviceLinked())
                uartService.startDeviceScan();
            uartService = null;
        }

    }

}
