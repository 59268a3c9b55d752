package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.landavik.R;
import com.landavik.bluetooth.DuoMessageHandlerImpl;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.DeviceType;
import com.landavik.utils.ForegroundService;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.SliderUnlockWidget;

import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.DateUtils;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.SoundManager;
import app.alert.TimerConfig;
import app.alert.VibrationManager;
import checkin.CheckInListener;
import ble.connection.AlertFlowCallback;
import ble.connection.BleConnectionListener;
import ble.connection.DuoConnectionHandler;
import app.countdown.ConnectRequestManager;
import app.countdown.RetryCallback;
import listeners.NetworkStateListener;
import listeners.PowerSaveReceiver;
import listeners.RegistrationListener;
import listeners.RequestListener;
import app.network.ConnectionManager;
import app.network.MonitorRequest;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import timer.TimerCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale", "ClickableViewAccessibility"})
public class MonitoringActivity extends LonerActivity implements View.OnClickListener, SliderUnlockWidget.SliderListener, BleConnectionListener,
		AlertFlowCallback, Animation.AnimationListener, RetryCallback, CallStateHandler,
		CheckInListener, NetworkStateListener, RequestListener {
	boolean accessDenied;

	private SliderUnlockWidget slider;

	private BroadcastReceiver actionReceiver;
	private BroadcastReceiver wearAckReceiver;
	public TextView statusText;
	private static UartService uartService = null;
	private Runnable countdownRunnable;
	Timer countdownTimer;

	private BroadcastReceiver bluetoothReceiver2;
	private AlertActionHandler alertHandler;
	private Runnable countdownStopRunnable;

	private BroadcastReceiver alertReceiver;
	private Handler countdownHandler;

	private Button checkInButton;

	private LonerLocationService locationService;

	private BroadcastReceiver cancelAlertReceiver;

	boolean checkInPending;

	private boolean checkinActive;
	private long remainingMillis;
	private static String timerText = "00:00:00";
	private boolean checkInRequired;

	private BroadcastReceiver statusReceiver;
	boolean checkInNeeded;
	private String lastMessage;

	private PowerSaveReceiver alertController;

	private boolean alertSent = false;

	private Button batteryButton;
	static Drawable batteryDrawable;
	private boolean silentModeEnabled;

	boolean checkinAlert;

	private int countdownSeconds;
	private Handler checkinHandler;
	TextView infoText;
	private Runnable checkinExpiryTask;
	private long checkinIntervalSeconds;

	Date currentDate;
	SimpleDateFormat timeFormat;
	long checkinMinutes;
	long checkInTimestamp;
	private Dialog dialog;
	public Context context;

	RelativeLayout countdownLayout;
	ConnectionManager apiClient;
	private long checkinIntervalMs = 2000;
	private boolean locationTracking;
	int durationSeconds;

	// The service is started one second late, on a Handler bound to the calling thread's looper.
	private void startForegroundServiceDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent serviceIntent = new Intent(MonitoringActivity.this, ForegroundService.class);
				serviceIntent.setAction("FOREGROUND");

				// From API 26 on, a service started while in the background must go through
				// startForegroundService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(serviceIntent);
				} else {
					startService(serviceIntent);
				}
			}
		}, 1000);
	}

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


	private void startMonitorTimer(long milliSeconds, final boolean stateChanged) {


		// With push notifications off, no monitor timer is started and no monitor call is made.
		if (!AppSettings.getInstance().isPushNotificationOn()) {

			return;
		}
		// A duration of zero skips the timer and triggers the reset path right away.
		// resetMonitorTimer then calls back into this method with durationSeconds, so a zero value
		// there loops back immediately, once per call.
		if (milliSeconds != 0)
		{
			if (locationService != null) {
				locationService.startCallbackTimer(milliSeconds, new TimerCallback() {
					@Override
					public void onTimeout() {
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
	// starting the timers. The runnables must exist before startCountdownTimers posts them.
	private void startMonitoring2()
	{
		DuoMessageHandlerImpl.fallAlertSent = false;
		DuoMessageHandlerImpl.noMotionAlertSent = false;
		dismissProgress();
		ActivityLauncher.reset();
		LonerApplication.setCurrentActivityClass(this.getClass());

		Intent intent = new Intent("custom-event-name");
		// Send the broadcast
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


		alertSent = false;
		checkInRequired = false;
		unregisterScreenReceiver();
		setAlertType(AlertType.kAlertTypeNone);
		LogFacade.logWithContext(this, "MonitoringActivity :: startMonitoring() function");
		ConnectRequestManager.sendStatus(this, this);
		slider.setMax(100);
		slider.setProgress(0);

		// Check if the button is disabled
		if (!slider.isEnabled()) {
			// If the button is disabled, enable it
			slider.setEnabled(true);
		}

		checkInButton.setClickable(true);
		countdownStopRunnable = new Runnable() {
			@Override
			public void run() {
				// Removes any further pending copy of this runnable, so one expiry raises check-in
				// at most once per posting.
				countdownHandler.removeCallbacks(countdownStopRunnable);
				if (NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
					// Check-in is only requested while the countdown overlay is hidden. This keeps
					// it from competing with an alert countdown already on screen.
					if (countdownLayout.getVisibility() == View.GONE){
						LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Timer expired... Calling check-in required");
						handleCheckInRequired(AndroidUtility.getStringResource(R.string.checkin_required, context));
					}
				} else {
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
				lastMessage = timeFormat.format(currentDate);
				checkinActive = true;

				// The next tick is posted before this one's work is done. Any path that ends the
				// countdown must therefore remove this runnable again, as the two expiry branches
				// below do; otherwise the loop keeps running.
				countdownHandler.postDelayed(countdownRunnable, 1000);
				String formatedTime;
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
					checkinMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
					checkInTimestamp = checkInTimestamp + 1;
					if(uartService != null) {
						uartService.sendCheckTimeMinute("/CHECK-TIME-MINUTE", String.valueOf(checkInTimestamp), String.valueOf(remainingMillis));
					}
				}
				// Rounds the remainder down to whole seconds before taking one second off, so any
				// leftover milliseconds are dropped. For example, 90500 becomes 90, then 89, then
				// 89000. Because of this the value is always a whole multiple of 1000 after the
				// first tick.
				remainingMillis = remainingMillis / 1000;
				remainingMillis--;
				remainingMillis = remainingMillis * 1000;
				// The count only goes negative one tick after it shows "00:00:00". At that point
				// the self-posting loop stops and the stop runnable is posted one second later.
				// Zero still gets its own displayed tick.
				if (remainingMillis < 0) {
					checkinActive = false;
					countdownHandler.removeCallbacks(countdownRunnable);
					countdownHandler.postDelayed(countdownStopRunnable, 1000);
				}
				// In until-specific-time mode, the wall-clock deadline overrides the countdown.
				// When online and no countdown overlay is shown, the loop stops at once and
				// remainingMillis is set to -1. A later tick then cannot restart the check-in.
				if (DateUtils.getMinutesUntil(TimerConfig.getInstance().getSpecificTimeToCheckIn()) <= 0 && getDeviceMode() == AlertConstants.TimerType.kTimerTypeUntilSpecificTime) {
					if (NetworkUtils.isNetworkAvailable(MonitoringActivity.this)) {
						if (countdownLayout.getVisibility() == View.GONE){
							statusText.setText("00:00:00");
							checkinActive = false;
							countdownHandler.removeCallbacks(countdownRunnable);
							remainingMillis = -1;
							setMonitorState(AlertConstants.TimerMode.TimerSpecficTime);
							LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity :: Timer expired... Calling check-in required");
							handleCheckInRequired(AndroidUtility.getStringResource(R.string.checkin_required, context));
						}
					} else {
						checkInRequired = true;
						sendMonitorInterval(AlertType.kAlertTypeCheckin);
						if (uartService != null) {
							uartService.sendAlertToDevice(AlertType.kAlertTypeCheckin);
						}
                    }

				}
			}
		};
		startCountdownTimers();
		registerScreenReceiver();
	}

	private void callMonitorApi(final String state, final boolean stateChanged) {

		if (!AppSettings.getInstance().isPushNotificationOn()) {

			return;
		}
		// The stored token is compared with the literal text "null", not with a null reference.
		// That text starts registration instead of a monitor call.
		if (AppSettings.getInstance().getFirebaseToken().equals("null")) {
			// Token registration process
			stopLocationMonitor();
			registerDevice();

		} else {
			LogFacade.logWithContext(this, "Monitor Api Call");
			MonitorRequest monitorRequest = new MonitorRequest();
			monitorRequest.setStatus(state);
			monitorRequest.setDeviceId(PreferenceStore.getString2(this, "device_id", null));
			monitorRequest.setFcmToken(AppSettings.getInstance().getFirebaseToken());
			monitorRequest.setIntervalMinutes(AppSettings.getInstance().getPushNotificationTimer());
			monitorRequest.setAppVersion(AndroidUtility.getStringResource(R.string.version_no, LonerApplication.getAppContext()));
			monitorRequest.setLanguage(PreferenceStore.getString2(this, "localeValue", "en"));

			// Every failure path cancels the monitor timer. After an expired auth token, a new
			// token is fetched with the "Monitor" tag.
			apiClient.sendMonitor(
					AppSettings.getInstance().getAuthToken(),
					monitorRequest,
					new RegistrationListener() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onRegistrationFailed() {
							LogFacade.log("MonitorActivity: monitor : Fcm token registration fail");
							stopLocationMonitor();
							registerDevice();
						}

						@Override
						public void onAuthTokenExpired() {
							LogFacade.log("MonitorActivity: monitor : Authentication token retry");
							stopLocationMonitor();
							fetchAccessToken("Monitor");
						}

						@Override
						public void onError() {
							stopLocationMonitor();
						}
					});


		}

	}

	private void stopForegroundService() {

		Intent serviceIntent = new Intent(this, ForegroundService.class);
		stopService(serviceIntent);
	}

	private void stopLocationMonitor() {
		LogFacade.log("Monitoring: Monitor timer stop");
		if (locationService != null) {
			locationService.cancelCallbackTimer();
		}

	}

	// The cancel and check-in-info receivers are registered here each time. unregisterReceivers
	// removes them when the activity stops listening.
	private void navigateToPendingCountdown(AlertType alertType) {
		setAlertType (alertType);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				cancelAlertReceiver,
				new IntentFilter("IF_CANCEL_PENDING_ALERT_WHILE_COUNTDOWN"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				bluetoothReceiver2,
				new IntentFilter("IF_CHECKIN_INFO"));

		cancelTimers();

		LogFacade.logWithContext(this, "MonitoringActivity ::Navigating to pending countdown");
		if (locationService != null) {
			locationService.sendBestLocationToServer();
		}
	}

	// Stops every countdown source: the Timer, both handlers, and their queued messages. It then
	// drops the runnables. After this call, startMonitoring2 must run again to rebuild the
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
			// Clears every other callback and message on this handler too, not only the two
			// runnables named above.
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

	private void navigateToSilentScreen() {
		LogFacade.logWithContext(this, "MonitoringActivity ::silent countdown expired.navigate to silent screen.");

		LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothReceiver2,
				new IntentFilter("IF_CHECKIN_INFO"));


		countdownLayout.setVisibility(View.GONE);
		// Resets the overlay countdown to its starting value for the next time it is shown.
		countdownSeconds = 4;


		AppSettings.getInstance().isEmergencyOn();
		setAlertType(AlertType.kAlertTypeSilent);

		cancelTimers();
	}

	private void resetMonitorTimer(boolean stateChanged) {
		// While a check-in is needed, the "Active" status is not reported. The timer is still
		// rescheduled.
		if (!checkInNeeded) {
			callMonitorApi("Active", stateChanged);
		}
		LogFacade.log("Monitoring: Monitor timer reset");
		// Restarts the timer with the value of durationSeconds, passed directly as the millisecond
		// argument. stateChanged is always false on these restarts.
		startMonitorTimer(durationSeconds, false);
	}

	private void startPowerClickCountdown() {
		VibrationManager.restartVibration();

		// Runs at once and then every second. countdownTime starts at 2, so it logs one countdown
		// step and then finishes and cancels itself on the second run.
		final TimerTask powerClickCountdownTask = new TimerTask() {
			private int countdownTime = 2;

			@Override
			public void run() {


				countdownTime--;

				if (countdownTime <= 0) {
					cancel();
					VibrationManager.restartVibration();
					LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity ::PowerClickReceiver :: countdown finished");
					NetworkUtils.isNetworkAvailable(MonitoringActivity.this);
				} else {
					LogFacade.logWithContext(MonitoringActivity.this, "MonitoringActivity ::PowerClickReceiver :: countdown = " + countdownTime);

				}
			}
		};

		Timer powerClickCountdownTimer = new Timer();
		powerClickCountdownTimer.scheduleAtFixedRate(powerClickCountdownTask, 0, 1000);
	}
	private void startAlarmIfEnabled() {
		if (silentModeEnabled) {
			SoundManager.playCheckInSound();
		}
	}

	private void stopAlarmIfEnabled() {
		if (silentModeEnabled) {
			SoundManager.stopSound2();

		}
	}

	// isTimerDue is read before the restart, because the restart resets the countdown that it
	// checks.
	private void requestCheckIn() {
		checkinAlert = isTimerDue();
		restartMonitoring2();
		if (checkinAlert) {
			ConnectRequestManager.sendStatus(this, this);
			if(DuoConnectionHandler.getDeviceType() == DeviceType.kVbttnBleDevice) {
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_sos_button_require)));
			} else {
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_duo_require)));
			}
		}
	}

	private void registerUnauthorizedReceiver() {
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// accessDenied makes this run only once. Repeated unauthorized broadcasts do not
				// close child activities again.
				if (!accessDenied) {
					closeChildActivities();
					accessDenied = true;
					setActivityPaused(false);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION UNAUTHORIZED ACCESS");

		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
	}

	// With a dialog open, the power key counts as a check-in and the countdown is restarted.
	// Otherwise the tick loop is stopped before the power-key check-in is handled.
	private void handlePowerKeyCheckIn() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
			checkinAlert = isTimerDue();
			restartMonitoring2();
			if (checkinAlert) {
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_power_key_require)));
			}

			startPowerClickCountdown();
		} else {
			countdownHandler.removeCallbacks(countdownRunnable);
			handlePowerKeyCheckin();
		}
	}

	// A wear acknowledgement only counts while a dialog is showing. The caller clears
	// checkInPending either way.
	private void handleWearCheckIn() {
		if (dialog != null && dialog.isShowing()) {
			checkinAlert = isTimerDue();
			restartMonitoring2();
			if (checkinAlert) {
				ConnectRequestManager.sendStatus(this, this);
				ConnectRequestManager.sendTextMessage(this, this, String.valueOf(getText(R.string.msg_check_in_from_wear_button_require)));
			}
		}
	}

	private void registerDuoAckReceiver() {
		alertReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				alertHandler.acknowledgeAlert();
				alertHandler.setCurrentAlertType(AlertType.kAlertTypeNone);

				// Which step follows the acknowledgement depends on the alert type set before it.
				// The handler's own alert type has already been cleared above.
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

	private void registerPowerSaveReceiver() {
		alertController = new PowerSaveReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		registerReceiver(alertController, filter);
	}

	private void updateBatteryStatus()
	{
		int batteryPercentage = PreferenceStore.getInt(this, "sos_battery_level", 100);
		// The value 10 matches this first range, so the red branch below only applies to levels
		// under 10. The stored default of 100 shows green.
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

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothReceiver2);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelAlertReceiver);
	}

	private void updateBatteryIcon(int batteryPercentage) {

		// Levels above 100 or below 0 fall through to the lowest icon.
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

}
