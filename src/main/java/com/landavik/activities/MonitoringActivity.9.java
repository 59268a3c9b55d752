package com.landavik.activities;

import alert.AlarmController;
import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.TimerConfig;
import app.alert.VibrationManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.StealthMode;
import com.landavik.utils.AlertConstants.TimerMode;
import com.landavik.utils.AlertConstants.TimerType;
import com.landavik.utils.SliderUnlockWidget;
import app.countdown.RetryCallback;
import java.util.Timer;
import java.util.TimerTask;
import listener.AlertSourceListener;
import listener.ConnectionListener;
import monitor.MonitorListener;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility" })
public class MonitoringActivity extends LonerActivity implements
		View.OnClickListener, SliderUnlockWidget.SliderListener, BleConnectionListener,
		AlertFlowCallback, Animation.AnimationListener, RetryCallback, CallStateHandler,
		MonitorListener, AlertSourceListener, ConnectionListener {


	// Static so it is kept across activity instances; it is also written from the saved state on
	// restore.
	public static int fduBatteryLevel = 0;

	private static TimerMode monitorState;
	private static UartService uartService = null;
	boolean accessDenied, fduConnected;
	private int alertCounter;
	private Button checkInButton;
	private Dialog dialog;
	Timer checkinTimer;

	Timer countdownTimer;
	private int countdownSeconds;
	RelativeLayout layout1;
	RelativeLayout layout2;
	RelativeLayout silentCountdownLayout;

	TextView secondText;
	TextView text1Question;
	private boolean checkinActive;
	boolean checkinAlert;	
	boolean locationTracking;
	long checkinMinutes;
	private long remainingMillis;
	private static TimerType deviceMode;
	private static StealthMode deviceListener;

	private LonerLocationService locationService;
	// Static and restored from saved state, so the last countdown text survives recreation; the
	// default is zero time.
	private static String timerText = "00:00:00";
	public TextView textCountdown;
	private boolean alertSent = false;
	private boolean watchConnected = false;
	private final long creationTime;
	private Handler checkinHandler, countdownHandler;
	// Two-second offset added to remainingMillis when monitoring start is sent.
	private long checkinIntervalMs = 2000;
	private Handler locationHandler;


	private static AlertType alertType;
	private boolean checkinAlertDismissed;
	private boolean connectedToNetwork;
	private boolean checkInRequired;	
	private static ImageView sosWatchIcon;
	private String fduAddress;
	private HandlerThread handlerThread;
	private boolean callOngoing;
	AlarmController alarmController;
	private boolean gpsCheckEnabled;
	boolean shutdownPressed;
	private Runnable shutdownStopRunnable, countdownRunnable;
	boolean shutdownCounterRunning;
	private boolean isAlertShown;
	private SliderUnlockWidget slider;
	private boolean checkInPending;
	private boolean serviceBound;
	private boolean appActive;
	int currentAlertIndex;
	private boolean isAlertCheckin;
	private AlertActionHandler alertHandler;
	private BroadcastReceiver broadcastReceiver;
	int durationSeconds;
	public String checkinAck;
	private long checkinIntervalSeconds;
	long checkInTimestamp;
	int checkinCount;
	boolean timerEnabled;
	boolean checkInNeeded;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogFacade.logWithContext(this,"MonitoringActivity :: onLowMemory : App may be killed");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ActivityLauncher.onNewIntentReceived();
		ActivityLauncher.refreshAfterNewIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		acquireWakeLock();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Every key read here must match a key written in onSaveInstanceState; a missing enum
		// string makes valueOf throw, and a saved "null" from String.valueOf of a null field
		// throws as well.
		checkinActive = savedInstanceState
				.getBoolean("isCountdownRunningBool");
		deviceMode = TimerType.valueOf(savedInstanceState.getString("currentTimerType"));
		monitorState = TimerMode.valueOf(savedInstanceState
				.getString("currentTimerCount"));
		remainingMillis = savedInstanceState.getLong("startTimeLng");
		checkInTimestamp = savedInstanceState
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
		alertCounter = savedInstanceState
				.getInt("stopCountdownCounter");
		shutdownPressed = savedInstanceState
				.getBoolean("isStopPressed");
		shutdownCounterRunning = savedInstanceState
				.getBoolean("isShutdownCounterRunning");
		countdownSeconds = savedInstanceState
				.getInt("silentCountdownCounter");
		serviceBound = savedInstanceState
				.getBoolean("isLocationServiceBound");
		appActive = savedInstanceState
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
		currentAlertIndex = savedInstanceState
				.getInt("sosbatteryStatus");
		durationSeconds = savedInstanceState
				.getInt("pushNotificationTimer");
		alertType = AlertType.valueOf(savedInstanceState.getString("currentAlertType"));
		deviceListener = StealthMode.valueOf(savedInstanceState
				.getString("currentModeChange"));
		TimerConfig.getInstance().setTimerEnabled(savedInstanceState.getBoolean("TimerConfigEnable"));
		// Drops pending countdown and shutdown callbacks before restarting monitoring, so stale
		// runnables from before the restore do not fire alongside the new ones.
		if (countdownHandler != null) {
			countdownHandler.removeCallbacks(countdownRunnable);
			countdownHandler.removeCallbacks(shutdownStopRunnable);

		}
		startMonitoring2();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with onPause: the wake lock is held only while the screen is in the background.
		releaseWakeLock();
		// Coming to the foreground always clears the sent flag and any running shutdown counter
		// and resets the slider, so a half-finished silent countdown is not left showing.
		alertSent = false;
		shutdownCounterRunning = false;
		slider.setProgress(0);
		if (silentCountdownLayout.getVisibility() == View.VISIBLE)
			silentCountdownLayout.setVisibility(View.GONE);
		ActivityLauncher.onMonitoringResumed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys are kept as they are so they match onRestoreInstanceState; several do not describe
		// the field they hold, so always pair them by key rather than by name.
		outState.putBoolean("isCountdownRunningBool",
				checkinActive);
		outState.putString("currentTimerType",
				String.valueOf(deviceMode));
		outState.putString("currentTimerCount",
				String.valueOf(monitorState));
		outState.putLong("startTimeLng", remainingMillis);
		outState.putLong("countValueWatch", checkInTimestamp);
		outState.putInt("mTimerCount", checkinCount);
		outState.putBoolean("isTimerEnable", timerEnabled);
		outState.putBoolean("isTimerStart", checkInNeeded);
		outState.putString("isTimerReset", checkinAck);
		// The shared TimerConfig flag is saved with the activity so a recreated screen restores it
		// as well.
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
		outState.putInt("stopCountdownCounter", alertCounter);
		outState.putBoolean("isStopPressed", shutdownPressed);
		outState.putBoolean("isShutdownCounterRunning",
				shutdownCounterRunning);
		outState.putInt("silentCountdownCounter", countdownSeconds);
		outState.putBoolean("isLocationServiceBound", serviceBound);
		outState.putBoolean("isUARTServiceBound", appActive);
		outState.putBoolean("isWearAlertCheckIn", isAlertCheckin);
		outState.putBoolean("isLocationSwitchedToHigh",
				checkInPending);
		outState.putBoolean("isCallOnGoing", callOngoing);
		outState.putString("countDownTime", timerText);
		outState.putLong("currentTime", checkinMinutes);
		outState.putInt("sosbatteryStatus",
				currentAlertIndex);
		outState.putInt("pushNotificationTimer",
				durationSeconds);		
		outState.putString("currentAlertType",
				String.valueOf(alertType));
		outState.putString("currentModeChange",
				String.valueOf(deviceListener));
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkInButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSuccess(int taskId, JSONObject jResponse, String type) {
		LogFacade.logWithContext(this, "MonitoringActivity :: onSuccess : StaskId : " + taskId);
		// Task ids select the server request that completed: 4 only sends location, 5 and 17
		// finish an alert check-in, 27 and 26 reset the check-in timer.
		if (taskId == 4) {
			if (locationService != null) {
				locationService.sendLocation();
			}
		}
		// A task-5 result with no location service is not cleared here; it falls through and is
		// not treated as a 17.
		if (taskId == 5 && locationService != null) {
			dismissProgress();
			AndroidUtility.showMessage(String.valueOf(getText(R.string.sending_location_after_check_in)));
			locationService.sendLocation();
			if (isAlertCheckin) {
				alertHandler.clearAlert();
				isAlertCheckin = false;
			}
			LogFacade.logWithContext(this, "MonitoringActivity ::  Alert check-in done");
		} else if (taskId == 17 && isAlertCheckin) {
			dismissProgress();
			alertHandler.clearAlert();
			isAlertCheckin = false;
			LogFacade.logWithContext(this, "MonitoringActivity :: Alert check-in done");
		}

		if (taskId == 27) {
			if (locationService != null) {
				locationService.sendLocation();
				resetCheckinTimer();
				alertHandler.clearAlert();
				LogFacade.logWithContext(this, "MonitoringActivity :: Alert check-in done");
				// Returns early so nothing after task 27 runs; without a location service it does
				// nothing at all.
				return;
			}
		}

		if (taskId == 26) {
			// Counts a completed manual check-in and tells other screens listening locally to
			// close.
			checkinCount++;
			resetCheckinTimer();
			alertHandler.clearAlert();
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
		sosWatchIcon.setVisibility(View.INVISIBLE);

	}

	@Override
	public void handleAlertType(AlertType type) {
		// Both fall detection and no motion are routed to the pending countdown as a fall-detected
		// alert; the original type is still passed to alertHandler below.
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

		// Runs for every type, after the screen change, including types no branch above handles.
		alertHandler.handleAlertAction(type);
	}

	@Override
	public void onAlertFrom(String sourceName, boolean isAlert) {
		// Compares by reference, so only callers passing these exact string constants or interned
		// strings match; a built-up string with equal text falls through and logs nothing.
		if (sourceName == "Duo") {
			if (isAlert) {
				logAnalyticsEvent("alert_from_duo",
						"Alert received from DUO");
			} else {
				logAnalyticsEvent("ack_from_duo",
						"Acknowledgement received from DUO");
			}
		} else if (sourceName == "SOS") {
			if (isAlert) {
				logAnalyticsEvent("alert_from_sos_button",
						"Alert received from SOS button");
			} else {
				logAnalyticsEvent("ack_from_sos_button",
						"Acknowledgement received from SOS button");
			}
		} else if (sourceName == "Watch") {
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
		setDeviceListener(StealthMode.kSosStealChangeOff);
		alarmController.reset();
		LogFacade.logWithContext(this, "MonitoringActivity ::onDuoDisconnected");
		updateConnectionIcons(false);
		updateTabButtons();
		updateMonitoringViews();
		updateTabState();
		// -1 marks that no alert index is current after the device drops.
		currentAlertIndex = -1;
	}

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
		if (timerTypeText.equals(String.valueOf(getText(R.string.never)))) {
			setDeviceMode(TimerType.kTimerTypeNever);
		} else if (timerTypeText.equals(String.valueOf(getText(
				R.string.until_turned_off)))) {
			setDeviceMode(TimerType.kTimerTypeUntilTurnedOff);
		} else if (timerTypeText.equals(String.valueOf(getText(
				R.string.until_a_specific_item)))) {
			setDeviceMode(TimerType.kTimerTypeUntilSpecificTime);
		} else if (timerTypeText.equals(String.valueOf(getText(R.string.once)))) {
			setDeviceMode(TimerType.kTimerTypeOnce);
		} else if (timerTypeText.equals(String.valueOf(getText(R.string.twise)))) {
			setDeviceMode(TimerType.kTimerTypeTwise);
		}
	}

	@Override
	public void onPhoneCallEnded() {
		callOngoing = false;
		LogFacade.logWithContext(this, "MonitoringActivity ::onPhoneCallEnded");
		logEvent("MonitoringActivity :: onPhoneCallEnded");
		// A check-in that expired during a call (remainingMillis negative, no countdown running,
		// no other alert active) is only escalated once the call ends.
		if (!checkinActive && remainingMillis < 0 && getAlertType() == AlertConstants.AlertType.kAlertTypeNone) {
			startAlarmIfEnabled();
			VibrationManager.startRepeatingVibration();
			restartCheckinTimer();
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onBackPressed() {
		// disable behaviour
	}

	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityLauncher.onSilentCountdownTick();

					// Runs on the UI thread once per timer tick; countdownSeconds counts down from
					// 4, and only after it drops below zero (one tick past showing "0") does the
					// silent alert fire.
					if (countdownSeconds < 0) {

						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}

						if (NetworkUtils
								.isConnected(MonitoringActivity.this)) {
									// An open dialog suppresses the silent alert; the countdown is
									// reset to 4 and hidden instead of escalating.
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

										// Restoring 4 matches the "4" written to secondText on
										// unlock, so the next silent countdown starts from the
										// same value.
										countdownSeconds = 4;
										silentCountdownLayout.setVisibility(View.GONE);
									}
								} else {

							countdownSeconds = 4;
							silentCountdownLayout.setVisibility(View.GONE);

						}
						// Cancels this task as well as the Timer, so no queued tick can run again
						// after the alert or reset.
						cancel();
					} else if (SliderUnlockWidget.unlocked) {

						countdownSeconds = 4;

						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}
						silentCountdownLayout.setVisibility(View.GONE);
						slider.setProgress(0);
						checkInButton.setVisibility(View.VISIBLE);
						secondText.setText("4");
						// A check-in whose timer has already run out (remainingMillis at or below
						// zero) while no check-in countdown is active is raised right away, so
						// aborting the silent alert does not swallow it.
						if (!checkinActive && remainingMillis <= 0) {
							LogFacade.logWithContext(MonitoringActivity.this,
									"MonitoringActivity ::check-in required called from silent task=> Priority");
							handleCheckInRequired(getString(R.string.checkin_required));
						}

					} else {
						if (countdownSeconds >= 0) {
							secondText.setText("" + countdownSeconds);
							VibrationManager.pulseVibration();
						}
						// Zero is the last visible second; the vibration pattern changes here just
						// before the alert fires on the next tick.
						if (countdownSeconds == 0) {
							VibrationManager.restartVibration();
						}
						countdownSeconds--;

					}
	   }
			});
		}
	}

	class CheckinTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					layout1.setVisibility(View.VISIBLE);
					layout2.setVisibility(View.INVISIBLE);
					shutdownCounterRunning = true;


						// Shutdown counter: each tick while the stop button is held shows
						// alertCounter and decrements it; when it reaches zero monitoring is
						// deactivated on the server and the startup screen is shown.
						if (alertCounter <= 0) {
							cancel();
							LogFacade.logWithContext(MonitoringActivity.this,"MonitoringActivity ::Stop monitoring .. shutdown counter expired. Returning to startup screen.");
							logAnalyticsEvent("stop_monitor", "Stop monitor button clicked");								
							callMonitorApi("deactive", false);
							returnToStartupScreen2();
						} else {
							// Releasing the stop button before the counter expires resets it to 2,
							// cancels the timer and restores the normal layout, so a brief press
							// never stops monitoring.
							if (!shutdownPressed) {
								alertCounter = 2;
								if (checkinTimer != null) {
									checkinTimer.cancel();
									checkinTimer = null;
								}
								layout1.setVisibility(View.INVISIBLE);
								layout2.setVisibility(View.VISIBLE);
								text1Question.setText("");
							} else {
								text1Question.setText("" + alertCounter);
								alertCounter--;
							}
						}

				}
			});
		}
	}
	
    private enum AlertKind {
        checkInAlert,
        FallDetectionAlert,
        NoMotionAlert,
        MissCheckin;
    }
    
    private enum AckCause {
        kacknowledgementCauseGpsMotion;
    }

}
