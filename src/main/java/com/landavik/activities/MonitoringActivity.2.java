package com.landavik.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

import com.landavik.R;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.SliderUnlockWidget;

import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;

import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.CallStateListener;
import app.alert.LogFacade;
import app.alert.TimerConfig;
import app.alert.TimerPreferences;
import app.countdown.ConnectRequestManager;
import app.countdown.RetryCallback;
import net.NetworkStateListener;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import ui.OverlayListener;
import ui.SlideCallback;

/**
 * Monitoring Screen.
 */
@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility"})
public class MonitoringActivity extends LonerActivity implements View.OnClickListener, SliderUnlockWidget.SliderListener,
        BleConnectionListener, AlertFlowCallback,
        Animation.AnimationListener, RetryCallback, CallStateHandler, NetworkStateListener, SlideCallback, OverlayListener {

    private static ImageView batteryImage;
    private static ImageView duoImage;
    private static ImageView sosWatchIcon;
    private static ImageView duoIconImage;
    private static LinearLayout uiComponentsLayout;
    private static ImageView networkStatusIcon;
    // Static, so the last known battery level survives a recreated activity and is shared across
    // instances. It starts at 0 until a reading arrives.
    public static int fduBatteryLevel = 0;
    private Runnable countdownRunnable;
    private Animation hideAnimation;
    private Runnable countdownStopRunnable;
    private LinearLayout powerPanel;
    private boolean checkinActive;
    private LinearLayout bluetoothPanel;
    private Button checkInButton;
    private LinearLayout batteryPanel;
    private Button bluetoothButton;
    public Context context;
    private Button cancelButton;
    private Button actionButton;
    private RelativeLayout powerLayout;
    private EditText notesInput;
    private EditText checkinInput;
    private EditText checkinTimeInput;
    private EditText noteInputFirst;
    private boolean sosActive;
    private EditText noteInputSecond;
    private Switch manualCheckinSwitch;
    private Switch emergencyAlarmSwitch;
    private Switch checkinSwitch;
    private BroadcastReceiver actionReceiver;
    private Switch timerSwitch;
    private Switch silentAlarmSwitch;
    private Switch fallDetectSwitch;
    private Switch noMotionSwitch;
    private Switch visualAlarmSwitch;
    private Switch audibleAlarmSwitch;
    private Switch vibrationSwitch;
    boolean fduConnected;
    private Switch programmableKeySwitch;
    private Spinner programmableKeySpinner;
    private int alertCounter;
    private CallStateListener pendingCallback;
    RelativeLayout secondaryLayout;
    TextView infoText;
    boolean shutdownPressed;
    private long remainingMillis;
    private Button bluetoothButton2;
    private Button batteryButton;
    public TextView statusText;
    private boolean checkinAlertDismissed;
    private SliderUnlockWidget slider;
    private HandlerThread handlerThread;
    private Handler checkinHandler;
    private View redComponentView;
    private Handler countdownHandler;
    private LinearLayout overlayLayout;
    private Runnable checkinExpiryTask;
    private Animation showAnimation;
    // Defaults to two seconds, the same delay used for the initial panel slide.
    private long intervalMillis = 2000L;
    boolean checkInRequired;
    private boolean gpsCheckEnabled;
    private String fduAddress;
    boolean timerEnabled;
    private BroadcastReceiver bluetoothReceiver;

    /**
     * Initialize Main Widgets Views
     */
    private void initMainViews() {
        sosWatchIcon = findViewById(R.id.watch_connection);
        uiComponentsLayout = findViewById(R.id.uiComponentsId);
        batteryImage = findViewById(R.id.duoBatteryStatusId);
        duoImage = findViewById(R.id.duoBluetoothIvId);
        networkStatusIcon = findViewById(R.id.ivNetworkActive);
        duoIconImage = findViewById(R.id.duoBluetoothIvConId);
        powerPanel = findViewById(R.id.tab_monitoring_view);
        batteryPanel = findViewById(R.id.tab_duo_battery_view);
        bluetoothPanel = findViewById(R.id.tab_duo_view);
        powerLayout = findViewById(R.id.tabPannel);
        batteryPanel.setVisibility(View.GONE);
        actionButton = findViewById(R.id.btnTabStopMonitoring);
        bluetoothButton = findViewById(R.id.btnTabStartMonitoring);
        cancelButton = findViewById(R.id.btnTabConnectDevice);
        overlayLayout = findViewById(R.id.overlay_of_drop);
        cancelButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        bluetoothButton2 = findViewById(R.id.tabBtnBluetooth);
        batteryButton = findViewById(R.id.tabBtnBattery);
        Button powerButton = findViewById(R.id.tabBtnPower);

        bluetoothButton2.setOnClickListener(this);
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
        // The stored "disconnected" flag is read into fduConnected as it stands, so the field
        // takes the flag's value, not its inverse. It defaults to false when nothing has been
        // saved.
        fduConnected = PreferenceStore.getBoolean2(this, "disconnected", false);
        updateBatteryIcon(fduBatteryLevel);
        // An address already held by this instance takes precedence. The stored default is used
        // only when the field is null or empty, and it may itself be an empty string.
        if (fduAddress == null || fduAddress.equalsIgnoreCase("")) {
            fduAddress = PreferenceStore.getString2(this, "defaultdeviceaddress", "");
        }

        updateConnectionIcons(false);
        networkStatusIcon.setOnClickListener(this);
        LinearLayout linearLayout = findViewById(R.id.btnStopLiner);
        checkInButton = (Button) findViewById(R.id.btnStop);
        checkInButton.setText("");
        redComponentView = (View) findViewById(R.id.redComponentView);
        slider = (SliderUnlockWidget) findViewById(R.id.seekEmergency);
        this.statusText = (TextView) this.findViewById(R.id.txtTimer);
        findViewById(R.id.btnCheckinWithNotes).setOnClickListener(this);
        findViewById(R.id.btnSetTimerButton).setOnClickListener(this);
        slider.setSliderUnlockListener(this);
        slider.setRedComponentView(this.redComponentView);

        // The UART service is bound only on devices that report Bluetooth LE support. On other
        // devices the BLE callbacks of this screen get no service to talk to.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bindUartService();
        }
        applyTypefaces2();
        updateTabButtons();
        updateMonitoringViews();
        Button powerStartButton = findViewById(R.id.tabBtnPower);
        powerStartButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_completed_active, null));
        // Touching the overlay collapses the tab panel, just like the two-second timer does.
        // Returning false lets the touch continue to the views underneath.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While shutdownPressed is set, the panel stays open and the overlay stays
                // enabled.
                if (!shutdownPressed) {
                    powerLayout.startAnimation(hideAnimation);
                    overlayLayout.setEnabled(false);
                }
                return false;
            }
        });
        scheduleInitialSlide();
    }



    private void checkSosBattery() {
        int sosBattery = PreferenceStore.getInt2(this, "sos_battery_level", 100);
        // Boundaries overlap: a level of exactly 10 matches this first branch, so only values
        // below 10 reach the critical notification. With the default of 100 when nothing is
        // stored, neither notification fires.
        if (sosBattery >= 10 && sosBattery <= 20) {
            ActivityLauncher.showLowBatteryNotification(this, this.getClass());
        } else if (sosBattery <= 10) {
            ActivityLauncher.showCriticalBatteryNotification(this, this.getClass());
        }
    }

    private void initSettingsViews() {
        manualCheckinSwitch = (Switch) findViewById(R.id.toggleManualCheckin);
        emergencyAlarmSwitch = (Switch) findViewById(R.id.toggleEmergencyAlarmBtn);
        checkinSwitch = (Switch) findViewById(R.id.toggleEmergencyNumber);
        timerSwitch = (Switch) findViewById(R.id.toggleGPSCheckin);
        silentAlarmSwitch = (Switch) findViewById(R.id.toggleSilentenableAlarmBtn);
        fallDetectSwitch = (Switch) findViewById(R.id.toggleFallDetecBtn);
        noMotionSwitch = (Switch) findViewById(R.id.toggleNoMotionBtn);
        visualAlarmSwitch = (Switch) findViewById(R.id.toggleVisualAlarmBtn);
        audibleAlarmSwitch = (Switch) findViewById(R.id.toggleAuidbleAlarmBtn);
        vibrationSwitch = (Switch) findViewById(R.id.toggleVibrationBtn);
        notesInput = (EditText) findViewById(R.id.gpsCutoffEdtxtID);
        checkinTimeInput = (EditText) findViewById(R.id.checkinTimeEdText);
        checkinInput = (EditText) findViewById(R.id.emergencyNoEdText);
        noteInputFirst = (EditText) findViewById(R.id.noMotionTimeOutEdText);
        noteInputSecond = (EditText) findViewById(R.id.noMotionSensitivityEdText);
        programmableKeySwitch = (Switch) findViewById(R.id.toggleProgramableKeyId);
        notesInput.setText(String.valueOf(AppSettings.getInstance().getCutoffSpeed()));
        // The stored check-in timer value is divided by 60 for display, so a stored 1800 shows as
        // 30. Integer division drops any remainder.
        checkinTimeInput.setText(String.valueOf((AppSettings.getInstance().getCheckinTimerValue() / 60)));
        updateTimerSwitch(AppSettings.getInstance().isGpsMotionOn());
        updateCheckinSwitch(AppSettings.getInstance().isEmergencyEnabled());
        // The check-in time field only displays the value; it is disabled so it cannot be edited
        // here.
        checkinTimeInput.setEnabled(false);
        manualCheckinSwitch.setChecked(AppSettings.getInstance().isManualCheckinOn());
        emergencyAlarmSwitch.setChecked(AppSettings.getInstance().isEmergencyOn());
        programmableKeySpinner = (Spinner)findViewById(R.id.programableKeyInfoSpinID);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.programable_key_action_list, R.layout.spinner_item_configuration_layout);
        programmableKeySpinner.setAdapter(adapter);
        // Manual check-in is applied twice, once directly above and once through setSwitchChecked,
        // which may also update the switch's look.
        setSwitchChecked(AppSettings.getInstance().isManualCheckinOn(), manualCheckinSwitch);
        setSwitchChecked(AppSettings.getInstance().isSilentAlarmEnabled(), silentAlarmSwitch);
        setSwitchChecked(AppSettings.getInstance().isFallDetectionEnabled(), fallDetectSwitch);
        setSwitchChecked(AppSettings.getInstance().isNoMotionEnabled(), noMotionSwitch);
        setSwitchChecked(AppSettings.getInstance().isVisualAlarmEnabled(), visualAlarmSwitch);
        setSwitchChecked(AppSettings.getInstance().isAudibleAlertsOnFlag(), audibleAlarmSwitch);
        setSwitchChecked(AppSettings.getInstance().isAlarmVibrationEnabled(), vibrationSwitch);
        setSwitchChecked(AppSettings.getInstance().isProgrammableKeyEnabled(), programmableKeySwitch);
        noteInputFirst.setText("" + AppSettings.getInstance().getNoMotionTimeout());
        noteInputSecond.setText("" + AppSettings.getInstance().getMotionSensitivity());
        disableNoteFields();
        updateSpinnerEnabled();
        applyTypefaces();
        ArrayAdapter myAdap = (ArrayAdapter) programmableKeySpinner.getAdapter();
        // getPosition returns -1 when the stored action text is not in the resource array.
        int spinnerPosition = myAdap.getPosition(AppSettings.getInstance().getAlertForProgrammableKey());
        programmableKeySpinner.setSelection(spinnerPosition);
        findViewById(R.id.parentLayoutId).setClickable(true);
        // Taps on the settings background show a dialog saying the settings cannot be changed on
        // this screen.
        findViewById(R.id.parentLayoutId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtility.showAlertDialog(MonitoringActivity.this, null, AndroidUtility.getStringResource(R.string.settings_cannot_changed, getApplicationContext()),
                        AndroidUtility.getStringResource(R.string.okay, getApplicationContext()), false);
            }
        });

        // The call-state listener is created here, so it exists only after the settings views are
        // set up.
        pendingCallback = new CallStateListener(this);
        pendingCallback.startListening();
    }

    /**
     * Slides the tab panel up after two seconds unless shutdown was pressed.
     */
    private void scheduleInitialSlide() {
        // This Handler is tied to the looper of the calling thread, expected to be the main
        // thread, so the animation starts on the UI thread. The delayed post is not removed if the
        // screen closes first.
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
        // Matching is symmetric for the fall-detected and no-motion pair, so either one arriving
        // while the other is current counts as the same ongoing alert. Any other pair of different
        // types is unrelated.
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

    private void updateCheckinState(){
        // The alert type is cleared before any branch runs, so a later isRelatedAlert call
        // compares against kAlertTypeNone until a new alert is set.
        setAlertType(AlertConstants.AlertType.kAlertTypeNone);

        LogFacade.logWithContext(this,"MonitoringActivity :: startCountdown()");

        // An open progress dialog is cancelled first so that its cancel handling runs before the
        // countdown state changes underneath it.
        if (isProgressShowing()) {
            onProgressCancelled();
            dismissProgress();
        }

        // The branches are ordered and only the first match runs. A manual check-in that the user
        // may not configure wins over every timer state, so the countdown restarts even while a
        // timer is set.
        if (AppSettings.getInstance().isManualCheckIn() && !AppSettings.getInstance().isAllowUserToConfigure()) {
            countdownHandler.post(countdownRunnable);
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
                && getMonitorState()==AlertConstants.MonitorState.TimerNone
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
            sendTimerOff();
        }
        else if(!isTimerDue()){
            resetTimerSettings();
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.LEFT);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.change_timer_desiable_decr);
            findViewById(R.id.txtManualDisabled).setVisibility(View.VISIBLE);
            setDeviceMode(AlertConstants.DeviceMode.kTimerTypeNone);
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
            // The completion text message is sent before the timer preferences are cleared and
            // before the timer-off command, so it goes out while the timer state is still stored.
            ConnectRequestManager.sendTextMessage(MonitoringActivity.this, MonitoringActivity.this, String.valueOf(getText(R.string.check_in_timer_completed)));
            LogFacade.logWithContext(this,"MonitoringActivity ::Check-in timer disabled");
            TimerPreferences.getInstance(LonerApplication.getAppContext()).clearAll();
            sendTimerOff();

            // Stop timer and clear info
            checkinActive = false;
            // Both handlers may still be null if this branch runs before they were created. The
            // null check avoids a NullPointerException, and removeCallbacksAndMessages(null) also
            // drops any tokens posted besides the named runnable.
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
            countdownHandler.post(countdownRunnable);
            sendCheckinAck();
            LogFacade.logWithContext(this,"MonitoringActivity :: Check in Timer disable");

        }
        else{
            findViewById(R.id.btnCheckinWithNotes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSetTimerButton).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.LEFT);
            findViewById(R.id.txtCheckin).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCheckin)).setText(R.string.change_timer_desiable_decr);
            findViewById(R.id.txtManualDisabled).setVisibility(View.VISIBLE);
            setDeviceMode(AlertConstants.DeviceMode.kTimerTypeNone);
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



}
