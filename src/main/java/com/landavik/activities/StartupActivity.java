/*
 * Runs the start screen that comes before monitoring. It fetches an access token, registers the
 * messaging token with the server, asks for permissions, and drives the logon-then-configuration
 * sequence that ends in MonitoringActivity or SettingActivity. startMonitoring and the settings
 * button start requests through ConnectRequestManager with this activity as listener. onSuccess
 * and onError get the replies and use settingsRequested, configCancelled and monitoringPending to
 * decide whether to go on, log off or reset the panel. Tab buttons slide a drop-down panel in and
 * out, and the animation callbacks set the panel's final state. onResume inflates the layout again
 * and rebinds every view field.
 */
package com.landavik.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.landavik.FibaseNetworkConnection.RegisterParam;
import com.landavik.R;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.SliderUnlockWidget;

import app.alert.AndroidUtility;
import app.alert.DeviceInfo;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkChecker;
import app.alert.NetworkUtils;
import app.alert.PowerUtils;
import app.alert.ResponseListener;
import app.alert.ServiceController;
import app.countdown.ConnectRequestManager;
import app.logging.LogFiles;
import app.network.AuthTokenListener;
import app.network.ConnectionManager;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import app.ui.LearnMoreDialog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.monitor.RegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen: authenticates the device, starts monitoring and
 * animates the tab panel.
 */
@SuppressLint("SimpleDateFormat")
public class StartupActivity extends BaseActivity implements View.OnClickListener,
		SliderUnlockWidget.SliderListener,Animation.AnimationListener,LocationReceiver.LocationListener,ResponseListener {

	/**
	 * Set by the settings button. When the configuration reply succeeds, this sends the user to
	 * SettingActivity instead of MonitoringActivity. Cleared by startMonitoring, by onError and
	 * right before that navigation.
	 */
	private boolean settingsRequested = false;
	/**
	 * Set when the user cancels a start attempt. Later logon or configuration successes then send
	 * a logoff instead of going on, and a configuration error is ignored. onProgress,
	 * startMonitoring and the start tap clear it.
	 */
	private boolean configCancelled = false;
	boolean keepAlive = false;
	/**
	 * True from the start tap until the configuration reply opens monitoring. While it is true,
	 * onResume leaves the panel alone instead of calling showMonitoringNotStarted.
	 */
	private boolean monitoringPending = false;
	/**
	 * Replaced with a new receiver, listening through this activity, on every onResume.
	 */
	private LocationReceiver locationReceiver;

	private SliderUnlockWidget slider;
	private View redComponentView;
	/**
	 * Kept as a field with an initial value of 5.
	 */
	private int failureLimit = 5;
	/**
	 * Cancelled and set to null both in onDestroy and when monitoring returns result 1000.
	 */
	private Timer pendingFileTimer;
	/**
	 * Loaded from the "fduAdress" key in onCreate. loadDefaultDeviceAddress replaces it from
	 * "defaultdeviceaddress" when it is missing or too short.
	 */
	private String deviceAddress = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private String deviceName = null;
	/**
	 * Set when the user acknowledges the power-save dialog, so the next startMonitoring call skips
	 * that check. Every activity result clears it.
	 */
	boolean startPending = false;
	/**
	 * Maps each runtime permission to the text shown when asking for it. Passed to NetworkChecker
	 * in onCreate and again after the user returns from the settings screen.
	 */
	private HashMap<String, String> permissionMessages = new HashMap<String, String>();
	int retryCount = 1;

	private Button startMonitoringButton;
	private Button tabStartButton;
	private Button connectDeviceButton;
	private LinearLayout monitoringPanel;
	private ImageView watchConnectionIcon;
	private LinearLayout duoBatteryPanel;
	private LinearLayout duoPanel;
	private RelativeLayout tabPanel;
	private Button batteryTabButton;
	private Button bluetoothTabButton;
	private LearnMoreDialog learnMoreDialog;
	private Animation slideDownAnim;
	private Animation slideUpAnim;
	/**
	 * Sits under the drop-down panel. Its enabled state acts as a one-shot guard, so a touch
	 * starts only one slide-up for each opening.
	 */
	private LinearLayout overlayOfDrop;
	/**
	 * Application context, used for string lookups that must not depend on this activity's
	 * lifetime.
	 */
	private Context appContext;
	private FirebaseAuth firebaseAuth;
	private BroadcastReceiver signOutReceiver;
	private BroadcastReceiver statusReceiver;

	/**
	 * Created and started in onCreate, stopped and set to null in onDestroy. Because of this, a
	 * recreate stops the old instance and starts a new one.
	 */
	private ServiceController serviceController;

	/**
	 * Called once from onCreate and paired with the unregister in onDestroy. Any sign-out
	 * broadcast sent within the app ends in logOff.
	 */
	private void registerSignOutReceiver(){
		signOutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				//user signed out
				logOff();
			}
		};

		// create intent filter to register for signOut actions with broadcast manager
		IntentFilter messageSignOutFilter = new IntentFilter();
		// Senders must use exactly this action text, space included, or the receiver never fires.
		messageSignOutFilter.addAction("ACTION SIGN OUT");
		// register local broadcaster listener for signing out
		LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver, messageSignOutFilter);
	}

	/**
	 * Any progress report clears configCancelled. After that, a cancel made earlier no longer
	 * keeps onSuccess and onError from acting on later replies.
	 */
	@Override
	public void onProgress(int requestId, String progressMessage) {
		super.onProgress(requestId, progressMessage);
		configCancelled = false;

	}

	public void setLocationReceiver(LocationReceiver locationReceiver) {
		this.locationReceiver = locationReceiver;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped by LocaleHelper before super receives it, so every resource
		// lookup of this activity goes through the returned context.
		super.attachBaseContext(LocaleHelper.applySavedLocale(base));
	}

	/*All initial UI will be initialised here*/
	private void initViews() {
		// Looks views up by id, so it must run after setContentView. onCreate and onResume both
		// call it that way.
		watchConnectionIcon = findViewById(R.id.watch_connection);
		watchConnectionIcon.setVisibility(View.INVISIBLE);
		startMonitoringButton = findViewById(R.id.btnStartMonitoring);

		redComponentView =  findViewById(R.id.redComponentView);
		startMonitoringButton.setTypeface(AndroidUtility.getHelveticaTypeface(this), Typeface.BOLD);

		slider = findViewById(R.id.seekEmergency);
		slider.setSliderUnlockListener(this);
		slider.setRedComponentView(redComponentView);
		// Starts disabled. onSliderUnlocked only snaps the thumb back to zero.
		slider.setEnabled(false);
		monitoringPanel = findViewById(R.id.tab_monitoring_view);
		duoBatteryPanel = findViewById(R.id.tab_duo_battery_view);
		duoPanel = findViewById(R.id.tab_duo_view);
		tabPanel = findViewById(R.id.tabPannel);
		tabStartButton = findViewById(R.id.btnTabStartMonitoring);
		connectDeviceButton = findViewById(R.id.btnTabConnectDevice);
		overlayOfDrop = findViewById(R.id.overlay_of_drop);
		connectDeviceButton.setOnClickListener(this);
		startMonitoringButton.setOnClickListener(this);
		tabStartButton.setOnClickListener(this);
		bluetoothTabButton = findViewById(R.id.tabBtnBluetooth);
		batteryTabButton = findViewById(R.id.tabBtnBattery);
		// Clicks on the root layout reach onClick but fall to its default case, which does
		// nothing.
		findViewById(R.id.parentRelID).setOnClickListener(this);
		((Button) findViewById(R.id.btnStop)).setOnClickListener(this);
		((Button) findViewById(R.id.tabBtnPower)).setOnClickListener(this);
		bluetoothTabButton.setOnClickListener(this);
		batteryTabButton.setOnClickListener(this);
		((TextView) findViewById(R.id.txtTabDuoLearnMore)).setOnClickListener(this);
		((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setOnClickListener(this);

		// Touching outside the open panel slides it up. Returning false lets the touch go on to
		// the views beneath. The overlay is disabled at once so later touches during the animation
		// start no second slide-up.
		overlayOfDrop.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if(tabPanel.getVisibility() == View.VISIBLE && overlayOfDrop.isEnabled()){
					tabPanel.startAnimation(slideUpAnim);
					overlayOfDrop.setEnabled(false);
				}
				return false;
			}
		});

		// New Animation objects are loaded on each call, and onResume calls this method again.
		// onAnimationEnd compares against the current field, so the listener must be set on these
		// new objects.
		slideDownAnim  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
		slideUpAnim  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		slideUpAnim.setAnimationListener(this);
		slideDownAnim.setAnimationListener(this);

	}

	/*Apply fonts to the views*/
	private void applyTypefaces() {
		((Button) findViewById(R.id.btnStop)).setTypeface(getRegularFont());
		((Button) findViewById(R.id.btnStartMonitoring)).setTypeface(getRegularFont());
		((Button) findViewById(R.id.btnSetTimerButton)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.startMonitoringTxt2)).setTypeface(getLightFont());
		((TextView) findViewById(R.id.startMonitoringTxt1)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtMonitoringTitle)).setTypeface(getSemiboldFont());
		((TextView) findViewById(R.id.txtMonitoringSubject)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setTypeface(getSemiboldFont());
		((TextView) findViewById(R.id.txtTabDuoBatteryDetails)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtTabViewTitle)).setTypeface(getSemiboldFont());
		((TextView) findViewById(R.id.txtTabDuoDetails)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtTabDuoLearnMore)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtManualDisabled)).setTypeface(getRegularFont());

	}
	/*
	 * Power save mode is on, pending alert is displayed
	 */
	private void showPowerSaveDialog() {
		// Called by startMonitoring when power save is on and startPending is false.
		LogFacade.logWithContext(this, "StartupActivity :: power mode is showing");

		// Skipped while another primary dialog is showing, so repeated start taps do not stack
		// dialogs.
		if (!DialogHelper.isPrimaryDialogShowing()) {
			String subMessage = AndroidUtility.getStringResource(R.string.power_save_mode_subject, this);

			String title = AndroidUtility.getStringResource(R.string.power_save_mode_title, this);
			String btnOk = AndroidUtility.getStringResource(R.string.ok_text, this);


			DialogHelper.showPrimaryAlertDialog(this, this, title, subMessage, btnOk, null, new DialogCallback() {

				@Override
				public void onOk() {
					// After the user acknowledges, the next start tap passes the power-save check
					// and goes on to the network check. onActivityResult clears the flag again.
					startPending = true;
				}

				@Override
				public void onOption() {
				}

			});
		}
	}

	/**
	 * Puts the panel back to the idle monitoring tab. It is used on resume, after errors, after a
	 * cancel and when location is off.
	 */
	private void showMonitoringNotStarted() {

		// The other two panels are hidden first, so updateTabPanel below takes its monitoring
		// branch: power icon active and start button shown.
		monitoringPanel.setVisibility(View.VISIBLE);
		duoBatteryPanel.setVisibility(View.GONE);
		duoPanel.setVisibility(View.GONE);
		connectDeviceButton.setVisibility(View.GONE);
		tabStartButton.setVisibility(View.VISIBLE);

		tabPanel.setVisibility(View.VISIBLE);
		// The panel is shown without the slide-down animation, so onAnimationStart does not run
		// and the overlay keeps its current enabled state.
		overlayOfDrop.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txtMonitoringTitle)).setText(getResources().getString(R.string.monitoring_not_initiated));
		((TextView) findViewById(R.id.txtMonitoringSubject)).setText(getResources().getString(R.string.select_monitoring_details));
		((Button) findViewById(R.id.tabBtnPower))
				.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_active, null));
		updateTabPanel();
		// Puts back the green look and label. startMonitoring had changed them to grey and
		// "cancel", and onClick tells the two states apart by that label.
		tabStartButton.setBackgroundResource(R.drawable.btn_green_selector);
		tabStartButton.setText(AndroidUtility.getStringResource(R.string.start_monitoring, appContext));
		((Button) findViewById(R.id.btnStop)).setEnabled(true);
	}

	/**
	 * Every tab selection calls this before it activates one icon, so at most one icon looks
	 * active after a selection.
	 */
	private void resetTabIcons(){
		((Button) findViewById(R.id.tabBtnPower))
				.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_inactive, null));
		batteryTabButton
				.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_inactive, null));
		bluetoothTabButton
				.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_inactive, null));
	}

	/*
	 * Sets tab icons and buttons to match the panel that is currently shown
	 */
	private void updateTabPanel() {
		// The first visible panel wins, in the order battery, Bluetooth, monitoring. If none is
		// visible, nothing changes.
		if (duoBatteryPanel.getVisibility() == View.VISIBLE) {
			tabStartButton.setVisibility(View.GONE);
			connectDeviceButton.setVisibility(View.VISIBLE);
			batteryTabButton
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_active, null));
			bluetoothTabButton
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_inactive, null));
			((Button) findViewById(R.id.tabBtnPower))
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_inactive, null));
		} else if (duoPanel.getVisibility() == View.VISIBLE) {
			tabStartButton.setVisibility(View.GONE);
			connectDeviceButton.setVisibility(View.VISIBLE);
			batteryTabButton
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_inactive, null));
			bluetoothTabButton
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_active, null));
			((Button) findViewById(R.id.tabBtnPower))
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_inactive, null));
		} else if (monitoringPanel.getVisibility() == View.VISIBLE) {
			batteryTabButton
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_inactive, null));
			bluetoothTabButton
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_inactive, null));
			((Button) findViewById(R.id.tabBtnPower))
					.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_active, null));
			tabStartButton.setVisibility(View.VISIBLE);
			connectDeviceButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDismiss(boolean locationOff) {
		// The same toast is shown whatever the value of locationOff.
		Toast.makeText(this, AndroidUtility.getStringResource(R.string.stop_monitoring, this), Toast.LENGTH_LONG)
				.show();
	}

	/*
	 * showing update dialog if different version is present on server side, opening the store page
	 */
	private void showUpdateDialog()
	{
		// The update button opens the store page for this app's own package name. The cancel
		// option does nothing.
		DialogHelper.showAlertDialog(this, this, AndroidUtility.getStringResource(R.string.updateAvailable, this), AndroidUtility.getStringResource(R.string.updateContent, this),
				AndroidUtility.getStringResource(R.string.update, this), AndroidUtility.getStringResource(R.string.cancel, this),new DialogCallback(){
					@Override
					public void onOk() {
						final String appPackageName = getPackageName();
						// Tries the store app's market scheme first. If no activity handles it,
						// falls back to the web store page for the same package.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
						
					}

					@Override
					public void onOption() {
						
					}
		});
	}

	/******** Hide tab panel after some delay  **********/
	private void hideTabPanelDelayed(){
		// Runs on the thread that calls it after 2000 ms. If the user already closed the panel,
		// the visibility check makes it do nothing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(tabPanel.getVisibility() == View.VISIBLE){
					tabPanel.startAnimation(slideUpAnim);
					overlayOfDrop.setEnabled(false);
				}

			}
		}, 2000);

	}

	/*
	 * Bluetooth enable setting
	 */
	private void checkBluetooth() {
		// onPermissionsGranted calls this only when the device reports the Bluetooth LE feature.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The prompt appears only when Bluetooth is off and no primary dialog is already showing.
		if (!bluetoothAdapter.isEnabled() && !DialogHelper.isPrimaryDialogShowing()) {
			
			DialogHelper.showAlertDialog(this, this, AndroidUtility.getStringResource(R.string.bluetooth_alert_title, this), AndroidUtility.getStringResource(R.string.bluetooth_alert_message, this),
					AndroidUtility.getStringResource(R.string.settings, this), AndroidUtility.getStringResource(R.string.cancel, this),new DialogCallback(){
						@Override
						public void onOk() {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
							// The result returns to onActivityResult with code 111. That matches
							// neither of its branches, so it only clears startPending.
							startActivityForResult(intent, 111);
						}

						@Override
						public void onOption() {

						}
					});
		}
	}

	/*
	 * start monitoring: checks GPS, power save mode and network, then requests logon
	 */
	private void startMonitoring() {
		LogFacade.logWithContext(this, "StartupActivity :: user clicks on start monitoring");
		// Clears both flags so that replies to this new attempt lead to monitoring, not settings,
		// and are not treated as cancelled.
		settingsRequested = false;
		configCancelled = false;

		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// If there is no location manager, that counts the same as GPS being off. The GPS dialog
		// is shown and no request is sent.
		if (locationManager == null|| (locationManager!= null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
			showGpsDialog(getText(R.string.location_mode_gps).toString());
		}else {

			// Checks run in order: power save (unless already acknowledged), then network, then
			// logon. Each failing check stops the attempt with its own dialog.
			if(!startPending && PowerUtils.isPowerSaveEnabled(this)){
				showPowerSaveDialog();
			}else if(!NetworkUtils.isNetworkConnected(StartupActivity.this)){
				AndroidUtility.showAlertDialog(StartupActivity.this,AndroidUtility.getStringResource(R.string.error, StartupActivity.this),
						getString(R.string.network_connection_lost_notification),AndroidUtility.getStringResource(R.string.okay, StartupActivity.this), false);
			}else{
				// The grey "cancel" label turns the same button into the cancel control, because
				// onClick compares its text with the cancel string.
				tabStartButton.setBackgroundColor(getResources().getColor(R.color.light_grey));
				tabStartButton.setText(R.string.cancel);
				((Button) findViewById(R.id.tabBtnPower))
						.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_completed_inprogress, null));
				((TextView) findViewById(R.id.txtMonitoringTitle)).setText(AndroidUtility.getStringResource(R.string.logging_on, this));
				((TextView) findViewById(R.id.txtMonitoringSubject)).setText(getText(R.string.fetching_configuration_server));
				// Drops any outstanding request before asking for logon. The reply arrives in
				// onSuccess or onError, which then requests configuration.
				ConnectRequestManager.cancelRequest(this);
				ConnectRequestManager.requestLogon(this, this);
				((Button) findViewById(R.id.btnStop)).setEnabled(false);
				// The panel slides away after two seconds, leaving the in-progress state running
				// behind it.
				hideTabPanelDelayed();
			}
		}
	}

	//reset device cache for any new pending requests are being generated
	private void resetDeviceCache() {
		// Replaces the shared static pendingRequests map with a new empty one, dropping whatever
		// was queued. Runs after each monitoring result of 1000.
		ConnectRequestManager.pendingRequests = new HashMap<>();

	}

	/*handle Loginerror*/
	private void handleLoginError(String output){

		try {

			// Raw output equal to "SSL ERROR", compared case-insensitively, gets its own dialog.
			// Any other output is parsed as JSON.
			if(output.equalsIgnoreCase("SSL ERROR")){
				AndroidUtility.showAlertDialog(StartupActivity.this,  AndroidUtility.getStringResource(R.string.error, appContext), AndroidUtility.getStringResource(R.string.ssl_error,
						StartupActivity.this), null, false);
			}else {
				// Output that is not JSON, or has no "error" key, throws JSONException. The catch
				// below then shows the generic connection error.
				JSONObject dataObject = new JSONObject(output);
				// Only "access_denied" clears the stored identity. Any other error value gets the
				// try-again dialog.
				if(dataObject.getString("error").equalsIgnoreCase("access_denied")){

					DialogHelper.showAlertDialog(StartupActivity.this, StartupActivity.this,AndroidUtility.getStringResource(R.string.error, StartupActivity.this),
							AndroidUtility.getStringResource(R.string.activation_failed, StartupActivity.this)
							,AndroidUtility.getStringResource(R.string.okay, StartupActivity.this),null,
							new DialogCallback(){
								@Override
								public void onOk() {
									PreferenceStore
											.putString(StartupActivity.this, "device_id", null);
									PreferenceStore
											.putString(StartupActivity.this, "access_token", null);

									// Reads device_id back after clearing it. Sign-out and the
									// jump to LaunchLonerActivity happen only when that read gives
									// null.
									boolean isDeviceIdPresent = PreferenceStore.getString(StartupActivity.this, "device_id", null) != null;
									if(!isDeviceIdPresent){
										PreferenceStore.putString(  StartupActivity.this, "firebase_storage_user_id", null);
										//Sign out the current firebase auth
										FirebaseAuth.getInstance().signOut();
										//sign-out
										Intent loginIntent = new Intent(StartupActivity.this, LaunchLonerActivity.class);
										startActivityForResult(loginIntent, 1);
										// Finishing removes this screen, so back navigation from
										// the launch screen does not return to it.
										finish();
									}

								}

								@Override
								public void onOption() {}
							});


				}else{
					AndroidUtility.showAlertDialog(StartupActivity.this,  AndroidUtility.getStringResource(R.string.connection_error, appContext), AndroidUtility.getStringResource(R.string.please_try_again,
							StartupActivity.this), null, false);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();

			AndroidUtility.showAlertDialog(StartupActivity.this,  AndroidUtility.getStringResource(R.string.connection_error, appContext),AndroidUtility.getStringResource(R.string.please_try_again,
					StartupActivity.this), null, false);
		}


	}

	/*Register FCM token with loner*/
	private void registerFirebaseToken() {
		// Registration happens only when the stored token reads as the text "null". A failed task
		// below returns without retrying.
		String firebaseToken = AppSettings.getInstance().getFirebaseToken();
		if(firebaseToken.equals("null")) {
			//Retrieve firebase token
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							if (!task.isSuccessful()) {
								return;
							}

							// retrieve FCM registration token
							String token = task.getResult();

							// create param for registering device token and call server
							RegisterParam param = new RegisterParam();
							// Device id, token, platform, model and OS version all go into one
							// request. registerDevice stores the token only when the server
							// accepts it.
							param.setDeviceId(PreferenceStore.getString(StartupActivity.this, "device_id", null));
							param.setFcmToken(token);
							param.setPlatform("Android");
							param.setDeviceModel(DeviceInfo.getDeviceModel());
							param.setOsVersion(DeviceInfo.getOsVersion());
							registerDevice(param);
						}
					});
		}
	}

	/*save access token into local*/
	private void fetchAccessToken() {
		// Chain: get an auth token if none is stored, then register the messaging token. Only
		// onCreate starts it; the other calls are its own retries.
		String accessToken = AppSettings.getInstance().getAuthToken();
		if(accessToken.equals("null")) {
			ConnectionManager manager = new ConnectionManager();
			String url = "/loner/access-token?device_id="+PreferenceStore
					.getString(this, "device_id", null);

			// On failure the method calls itself again at once. This repeats the request for as
			// long as the stored token still reads "null".
			manager.fetchAuthToken(url, new AuthTokenListener() {

				@Override
				public void onSuccess(String authToken) {
					LogFacade.log("StartupActivity: Authentication token stored");
					AppSettings.getInstance().setAuthToken(authToken);
					registerFirebaseToken();

				}

				@Override
				public void onFail() {
					LogFacade.log("StartupActivity: Authentication token retry");
					fetchAccessToken();

				}
			});
		}else{
			// A token is already stored, so registration runs straight away.
			registerFirebaseToken();
		}

	}

	/*
	 * Handle Tab View's Actions.
	 * Show Tab View's correspondence layout when user has selected any of the tab item(Monitoring,Battery, Duo View's such).
	 * User can hide tab view layout as well by tapping the selected Tab Item again.
	 * Animate layout for smooth transition.
	 */
	private void onTabSelected(int selectedId){
		// Each branch hides the other two panels and resets the icons, then toggles its own panel.
		// Tapping the open tab slides the drop up. Tapping another tab while it is open swaps the
		// content in place, with no animation. Example: battery open, tap Bluetooth, so the
		// battery panel is hidden and the Bluetooth panel is shown without sliding.
		if(selectedId == R.id.tabBtnPower){ //Monitoring View
			duoBatteryPanel.setVisibility(View.GONE);
			duoPanel.setVisibility(View.GONE);
			connectDeviceButton.setVisibility(View.GONE);
			resetTabIcons();
			// Closing only starts the slide-up. onAnimationEnd hides the panels once it finishes.
			if(monitoringPanel.getVisibility() == View.VISIBLE){
				tabPanel.startAnimation(slideUpAnim);
			}else{
				((Button) findViewById(R.id.tabBtnPower))
						.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.start_monitoring_active, null));
				monitoringPanel.setVisibility(View.VISIBLE);
				tabStartButton.setVisibility(View.VISIBLE);
				// Animates only when the whole drop was closed. The overlay is shown with it so an
				// outside touch can close it.
				if(tabPanel.getVisibility() == View.GONE){
					tabPanel.setVisibility(View.VISIBLE);
					overlayOfDrop.setVisibility(View.VISIBLE);
					tabPanel.startAnimation(slideDownAnim);
				}
			}
		}else if(selectedId == R.id.tabBtnBluetooth){ // Bluetooth duo device View
			monitoringPanel.setVisibility(View.GONE);
			duoBatteryPanel.setVisibility(View.GONE);
			tabStartButton.setVisibility(View.GONE);
			resetTabIcons();
			if(duoPanel.getVisibility() == View.VISIBLE){
				tabPanel.startAnimation(slideUpAnim);
			}else{
				bluetoothTabButton
						.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_bluetooth_active, null));
				duoPanel.setVisibility(View.VISIBLE);
				connectDeviceButton.setVisibility(View.VISIBLE);
				if(tabPanel.getVisibility() == View.GONE){
					tabPanel.setVisibility(View.VISIBLE);
					overlayOfDrop.setVisibility(View.VISIBLE);
					tabPanel.startAnimation(slideDownAnim);
				}
			}
		}else if (selectedId == R.id.tabBtnBattery){// Duo Battery View
			monitoringPanel.setVisibility(View.GONE);
			duoPanel.setVisibility(View.GONE);

			tabStartButton.setVisibility(View.GONE);
			resetTabIcons();
			if(duoBatteryPanel.getVisibility() == View.VISIBLE){
				tabPanel.startAnimation(slideUpAnim);
			}else{
				batteryTabButton
						.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.duo_battery_active, null));
				duoBatteryPanel.setVisibility(View.VISIBLE);

				connectDeviceButton.setVisibility(View.VISIBLE);
				if(tabPanel.getVisibility() == View.GONE){
					tabPanel.setVisibility(View.VISIBLE);
					overlayOfDrop.setVisibility(View.VISIBLE);
					tabPanel.startAnimation(slideDownAnim);
				}
			}
		}
	}

	/*
	 * Animation callback
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Turns the tab buttons back on, which onAnimationStart had turned off, so no tab can
		// start a new animation halfway through one.
		batteryTabButton.setEnabled(true);
		bluetoothTabButton.setEnabled(true);
		((Button) findViewById(R.id.tabBtnPower)).setEnabled(true);
		// The slide-up is the only path that hides the drop. Hiding runs here at the end so the
		// animation plays on a visible view. The overlay is enabled again for the next opening.
		if(animation.equals(slideUpAnim)){
			resetTabIcons();
			tabPanel.setVisibility(View.GONE);
			overlayOfDrop.setEnabled(true);
			duoBatteryPanel.setVisibility(View.GONE);
			connectDeviceButton.setVisibility(View.GONE);
			duoPanel.setVisibility(View.GONE);
			connectDeviceButton.setVisibility(View.GONE);
			monitoringPanel.setVisibility(View.GONE);
			tabStartButton.setVisibility(View.GONE);
			overlayOfDrop.setVisibility(View.GONE);

		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		batteryTabButton.setEnabled(false);
		bluetoothTabButton.setEnabled(false);
		((Button) findViewById(R.id.tabBtnPower)).setEnabled(false);
		if(animation.equals(slideDownAnim)){
			// A finished slide-down leaves the overlay able to close the panel with one touch.
			overlayOfDrop.setEnabled(true);
		}
	}

	/*
	 * onClick event callback
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Cancels any request in flight, then fetches configuration with progress.
			// settingsRequested makes the success reply open SettingActivity.
			case R.id.btnStop:
				LogFacade.logWithContext(this,"StartupActivity ::  Setting button clicked");
				logAnalyticsEvent("settings_screen", "Setting screen displayed");
				ConnectRequestManager.cancelRequest(this);
				ConnectRequestManager.fetchConfigurationWithProgress(this, this);
				settingsRequested = true;
				break;
			case R.id.tabBtnPower:
				onTabSelected(R.id.tabBtnPower);
				break;
			case R.id.tabBtnBluetooth:
				onTabSelected(R.id.tabBtnBluetooth);
				break;
			case R.id.tabBtnBattery:
				onTabSelected(R.id.tabBtnBattery);
				break;
			case R.id.btnTabConnectDevice:
				LogFacade.logWithContext(this,"StartupActivity ::  duo device  clicked");
				// Devices without Bluetooth LE get a toast instead of the device list.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Intent duoDevicesIntent = new Intent(StartupActivity.this, DuoDevicesActivity.class);
					startActivity(duoDevicesIntent);
				}else{
					Toast.makeText(this, R.string.ble_not_supported,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnTabStartMonitoring:
				// The label tells cancel from start. startMonitoring sets it to the cancel string.
				// Cancelling marks configCancelled, so a logon or configuration reply that arrives
				// later sends a logoff instead of opening monitoring.
				if(tabStartButton.getText().toString().equalsIgnoreCase(AndroidUtility.getStringResource(R.string.cancel, appContext))){
					onProgressCancelled();
					((Button) findViewById(R.id.btnStop)).setEnabled(true);
					configCancelled = true;
					showMonitoringNotStarted();
				}else {
					// Marks an attempt as running, so onResume does not reset the panel while it
					// is in progress.
					monitoringPending = true;
					configCancelled = false;
					logAnalyticsEvent("start_monitor", "Start monitor button clicked");
					startMonitoring();
				}
				break;
			case R.id.txtTabDuoLearnMore :
				// Both learn-more links open the same dialog. A 0.3 dim and a transparent window
				// background let the dialog's own layout show over the dimmed screen.
				learnMoreDialog = new LearnMoreDialog(StartupActivity.this);
				learnMoreDialog.getWindow()
						.setDimAmount(0.3f);
				learnMoreDialog.getWindow()
						.setBackgroundDrawable(
								new ColorDrawable(
										android.graphics.Color.TRANSPARENT));
				learnMoreDialog.show();
				break;
			case R.id.txtTabDuoBatteryLearnMore :
				learnMoreDialog = new LearnMoreDialog(StartupActivity.this);
				learnMoreDialog.getWindow()
						.setDimAmount(0.3f);
				learnMoreDialog.getWindow()
						.setBackgroundDrawable(
								new ColorDrawable(
										android.graphics.Color.TRANSPARENT));
				learnMoreDialog.show();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onProgressCancelled() {
		// Also called directly by the cancel tap in onClick. Either way, configCancelled ends up
		// set.
		super.onProgressCancelled();
		LogFacade.logWithContext(this, "StartupActivity :: configuration cancel button clicked");
		configCancelled = true;
	}

	@Override
	public void onPermissionsDenied() {
		
	}

	/*
	 * onConfigurationChanged callback
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// recreate runs the full destroy and create cycle. That stops and restarts the service
		// controller, asks for permissions again and registers a new sign-out receiver.
		recreate();
	}

	/*
	 * onCreate() - sets up the screen, requests permissions,
	 * starts the service controller and fetches the access token
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.startupscreen);

		LogFacade.logWithContext(this, "StartupActivity :: onCreate");

		// Used in dialogs and preference calls so that string lookups do not need this activity.
		appContext = getApplicationContext();
		// Address saved under "fduAdress". loadDefaultDeviceAddress may replace it later.
		deviceAddress = PreferenceStore.getString(this,
				"fduAdress",
				null);
		// The two location permissions share one message, and so do the two phone permissions.
		permissionMessages.put(Manifest.permission.ACCESS_FINE_LOCATION, getText(R.string.location_permission).toString());
		permissionMessages.put(Manifest.permission.ACCESS_COARSE_LOCATION, getText(R.string.location_permission).toString());
		permissionMessages.put(Manifest.permission.CALL_PHONE, getText(R.string.phone_state_permission).toString());
		permissionMessages.put(Manifest.permission.READ_PHONE_STATE, getText(R.string.phone_state_permission).toString());
		//Bluetooth permissions needed over Android 12 (API-31)
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
			permissionMessages.put(Manifest.permission.BLUETOOTH_SCAN, getText(R.string.bluetooth_permission_scan).toString());
			permissionMessages.put(Manifest.permission.BLUETOOTH_CONNECT, getText(R.string.bluetooth_permission_connect).toString());
		}

		initViews();
		applyTypefaces();
		// Crash reports carry the device id only once one is stored.
		setCrashlyticsUser();
		// Results come back through onRequestPermissionsResult, which passes them on to the same
		// NetworkChecker.
		NetworkChecker.getInstance(StartupActivity.this).requestPermissions(permissionMessages,
				AlertConstants.PERMISSION_ON_SETTINGS);
		serviceController = new ServiceController(this);
		serviceController.start();
		firebaseAuth = FirebaseAuth.getInstance();
		// If there is no network at creation, the token chain does not start until the activity is
		// created again.
		if(NetworkUtils.isNetworkConnected(this)) {
			fetchAccessToken();
		}
		registerSignOutReceiver();

	}

	/*
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Shutdown mirrors onCreate: controller stopped, timer cancelled, sign-out receiver
		// unregistered.
		super.onDestroy();
		LogFiles.debugLog("Loner", "Startup :: onDestroy()");
		//Stop service for ServiceController
		if(serviceController != null){
			serviceController.stop();
			serviceController = null;
		}
		//Stop pending file sending timer if required
		if(pendingFileTimer != null){
			LogFacade.log("StartupActivity :: Stop timer for sending pending files to firebase storage.");
			pendingFileTimer.cancel();
			pendingFileTimer = null;

		}

		// Unregisters the receiver that registerSignOutReceiver added in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// NetworkChecker gets every result, whatever the request code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		NetworkChecker.getInstance(this).onRequestPermissionsResult(requestCode, permissions,
				grantResults); 
	}

	/*
	 * onResume rebuilds the start screen from the current settings
	 * and the saved device
	 */

	@Override
	protected void onResume() {
		// Each resume inflates the layout again and rebinds every view field. Any panel state from
		// before is lost, and the animations are reloaded.
		super.onResume();
		// The layout must be set before initViews, because initViews looks views up by id.
		setContentView(R.layout.startupscreen);
		initViews();
		applyTypefaces();

		((Button) findViewById(R.id.btnStartMonitoring)).setText(R.string.checkin);
		((Button) findViewById(R.id.btnStop)).setText("");
		((TextView) findViewById(R.id.startMonitoringTxt1)).setText(R.string.check_in_countdown_not_started);
		((TextView) findViewById(R.id.btnTabStartMonitoring)).setText(R.string.start_monitoring);
		((TextView) findViewById(R.id.btnTabStopMonitoring)).setText(R.string.stop_monitoring);

		// Picks the check-in layout in this order. If first_time_displayed is false, the default
		// layout is used. Otherwise: manual check-in off and configurable gives set-timer plus
		// send-message; manual off and not configurable gives a centred notice with send-message
		// only; manual on but not configurable gives the default without set-timer; anything else
		// shows both buttons. Example: displayed, manual on, configurable, so both buttons are
		// shown.
		if (!PreferenceStore.getBoolean(this, "first_time_displayed", false)) {
			((TextView) findViewById(R.id.txtManualDisabled)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.startMonitoringTxt2)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setText(R.string.check_in_countdown_not_started);
			((Button) findViewById(R.id.btnSetTimerButton)).setVisibility(View.GONE);
			((Button) findViewById(R.id.btnStartMonitoring)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnStartMonitoring)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.check_in_button_normal_size));
		} else if (!AppSettings.getInstance().isManualCheckinOn()
				&& AppSettings.getInstance().isAllowUserToConfigure()) {

			((TextView) findViewById(R.id.txtManualDisabled)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.LEFT);
			((TextView) findViewById(R.id.startMonitoringTxt2)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setText(R.string.change_timer_desiable_decr);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
			((Button) findViewById(R.id.btnStartMonitoring)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
			((Button) findViewById(R.id.btnSetTimerButton)).setText(String.valueOf(getText(R.string.change_set_timer)));
			((Button) findViewById(R.id.btnStartMonitoring)).setText(String.valueOf(getText(R.string.send_message)));
		} else if (!AppSettings.getInstance().isManualCheckinOn()
				&& !AppSettings.getInstance().isAllowUserToConfigure()) {
			((Button) findViewById(R.id.btnStartMonitoring)).setText(getText(R.string.send_message));

			((Button) findViewById(R.id.btnSetTimerButton)).setVisibility(View.GONE);
			((Button) findViewById(R.id.btnStartMonitoring)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnStartMonitoring)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.check_in_button_normal_size));
			((TextView) findViewById(R.id.txtManualDisabled)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtManualDisabled)).setGravity(Gravity.CENTER_HORIZONTAL);
			((TextView) findViewById(R.id.startMonitoringTxt2)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setVisibility(View.GONE);

		} else if (!AppSettings.getInstance().isAllowUserToConfigure()) {
			((TextView) findViewById(R.id.txtManualDisabled)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.startMonitoringTxt2)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setText(R.string.check_in_countdown_not_started);
			((Button) findViewById(R.id.btnSetTimerButton)).setVisibility(View.GONE);
			((Button) findViewById(R.id.btnStartMonitoring)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnStartMonitoring)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.check_in_button_normal_size));
		} else {
			((TextView) findViewById(R.id.txtManualDisabled)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.startMonitoringTxt2)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.startMonitoringTxt1)).setText(R.string.check_in_countdown_not_started);
			((Button) findViewById(R.id.btnStartMonitoring)).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.check_in_default_start_screen, null));
			((Button) findViewById(R.id.btnStartMonitoring)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnSetTimerButton)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnSetTimerButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
			((Button) findViewById(R.id.btnStartMonitoring)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_check_in_size));
		}

		// A new receiver is made on every resume. setLocationReceiver replaces the previous one.
		setLocationReceiver(new LocationReceiver(this));

		// reads message and title of status broadcasts
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("Message");
				String title = intent.getStringExtra("Title");
			}
		};

		// Records this class as the current one on the application.
		LonerApplication.setCurrentActivityClass(this.getClass());
		// While a start attempt is running, the panel is not reset to idle.
		if(!monitoringPending){
			showMonitoringNotStarted();
		}
		// Matching is case-sensitive and checks "DUO" before "V.ALRT", so a name with both counts
		// as duo. A null name gives the generic BLE view. A name with neither keeps the layout
		// defaults.
		deviceName = PreferenceStore.getString(this,
				"defaultdevicename", null);
		if (deviceName != null) {
			if (deviceName.contains("DUO")) {
				showDuoDisconnected();
			} else if (deviceName.contains("V.ALRT")) {
				showVbttnDisconnected();
			}
		} else {
			showBleDisconnected();
		}

	}

	/*
	 * Showing bluetooth disconnected picture and info
	 */
	private void showDuoDisconnected() {
		((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.duo_battery_info));
		((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.duo_device_not_connect));
		((ImageView)findViewById(R.id.ivDuoStatusIcon)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivDuoStatusIcon1)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivDuoStatusIcon1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon1)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));
		// Duo variant: the SOS icons are hidden and both tab panels show only the duo image, with
		// duo-specific texts.
		connectDeviceButton.setText(getText(R.string.connect_duo_device));
		((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_is_learn_more));
		((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_is_learn_more));
	}

	/*
	 * Showing bluetooth disconnected picture and info
	 */
	private void showBleDisconnected() {
		((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.ble_battery_info));
		((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.ble_device_not_connect));
		((ImageView)findViewById(R.id.ivDuoStatusIcon)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivDuoStatusIcon1)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivDuoStatusIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
		((ImageView)findViewById(R.id.ivDuoStatusIcon1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon1)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_duo_image, null));
		// Generic variant: each tab panel shows both the SOS and the duo images, with texts about
		// the supported devices.
		connectDeviceButton.setText(getText(R.string.ble_connect_duo_device));

		((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_are_the_devices));
		((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_are_the_devices));
	}

	/*
	 * Showing vbttn disconnected picture and info
	 */
	private void showVbttnDisconnected() {

		((TextView) findViewById(R.id.txtTabViewDuoBatteryTitle)).setText(getResources().getString(R.string.vbttn_battery_info));
		((TextView) findViewById(R.id.txtTabViewTitle)).setText(getResources().getString(R.string.vbttn_device_not_connect));
		((ImageView)findViewById(R.id.ivDuoStatusIcon1)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivDuoStatusIcon)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivDuoStatusIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon1)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivDuoBatteryStatusIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loner_sos_image, null));
		// V.ALRT variant: the duo images are hidden and only the SOS icons show, with their own
		// connect and learn-more texts.
		connectDeviceButton.setText(getText(R.string.vbttn_connect_duo_device));

		((TextView) findViewById(R.id.txtTabDuoBatteryLearnMore)).setText(getText(R.string.what_is_vbttn_more));
		((TextView) findViewById(R.id.txtTabDuoLearnMore)).setText(getText(R.string.what_is_vbttn_more));
	}

	@Override
	public void onSliderUnlocked(SliderUnlockWidget seekBar) {
		// Snaps the slider back to zero. Nothing else happens on unlock.
		slider.setProgress(0);

	}

	@Override
	public void onSilentCountdownRequested() {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/*
	 * Active onError callback call back on screen while updating the
	 * configuration
	 */
	@Override
	public void onError(int requestId, String output, String errorCode,
			String errorDescription) throws JSONException {
		super.onError(requestId, output, errorCode, errorDescription);

		// Every error clears settingsRequested, so the next configuration success opens monitoring
		// instead of settings.
		LogFacade.logWithContext(this, "StartupActivity :: onError ::  output = " + output+", param = "+errorDescription);
		settingsRequested = false;
		switch (requestId) {
		// The logon failure branch always resets the panel and shows an error based on the output.
		case 2:
			LogFacade.logWithContext(this, "StartupActivity :: Login web service failed");
			showMonitoringNotStarted();
			handleLoginError(output);
			break;
		case 3:
			LogFacade.logWithContext(this, "StartupActivity :: Configuration web service failed");
			// A cancelled attempt stays silent. The cancel tap has already reset the panel.
			if(configCancelled){
				return;
			}
			showMonitoringNotStarted();
			handleLoginError(output);

			break;
		}
	}

	/*
	 * Shows the dialog leading to the location settings
	 */
	
	public void showGpsDialog(String message) {
		// Skipped when a primary dialog is showing. The settings screen opens without a result, so
		// the user must tap start again afterwards.
		if (!DialogHelper.isPrimaryDialogShowing()) {
			DialogHelper.showPrimaryAlertDialog(this,  this, AndroidUtility.getStringResource(R.string.gps_settings, this), message,
					AndroidUtility.getStringResource(R.string.settings, this), AndroidUtility.getStringResource(R.string.cancel, this),
					new DialogCallback() {

						@Override
						public void onOk() {
							Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(callGPSSettingIntent);
						}

						@Override
						public void onOption() {
						}
					});
		}
	}


	/*
	 * onSuccess
	 */
 
	@Override
	public void onSuccess(int requestId, JSONObject output, String message) {
		super.onSuccess(requestId, output, message);

		switch (requestId) {
		case 2:
			// After a cancel, the server session is logged off instead of going on to the
			// configuration request.
			if(configCancelled){
				ConnectRequestManager.sendLogoff(this, this);
			}
			else {
				LogFacade.logWithContext(
						StartupActivity.this,
						"StartupActivity :: onSuccess : Phone battery level at log on :: "
								+ String.valueOf(Math
										.round(AndroidUtility
												.getBatteryLevel(LonerApplication
														.getAppContext()))));
				// The next step of the chain. Its reply is handled by case 3 below.
				ConnectRequestManager.fetchConfiguration(this, this);
			}
			break;
		case 3:
			// The same cancel rule as the logon branch. This is the last point where a cancel can
			// stop monitoring from opening.
			if(configCancelled){
				ConnectRequestManager.sendLogoff(this, this);
			}else {
				try {
					// A JSONException here is logged, and the navigation below runs anyway.
					AppSettings.getInstance().setSettingsJson(output.toString());
					System.out.println("Settings :: " + output.toString());
				} catch (JSONException e) {

					e.printStackTrace();
					LogFacade.logWithContext(this, "StartupActivity :: 3" + e.toString());
				}

				if (settingsRequested) { // Calling for setting activity
					settingsRequested = false;
					Intent settingsIntent = new Intent(this, SettingActivity.class);
					settingsIntent.putExtra("isCalledFromLogin", false);
					// Request code 101 has no branch of its own in onActivityResult, so it only
					// clears startPending.
					startActivityForResult(settingsIntent, 101);
					overridePendingTransition(R.anim.activity_slide_out, R.anim.activity_fade_out);
					LogFacade.logWithContext(this, "StartupActivity :: navigating to settings");

				} else { // navigating to monitoring
					// Location is checked again here because it may have been turned off during
					// logon.
					if (AndroidUtility.isLocationEnabled(this)) {
						monitoringPending = false;
						// A second MonitoringActivity is never started while one exists. The log
						// line below is written in both cases.
						if (MonitoringActivity.getInstance() == null) {
							PreferenceStore.putBoolean(this,
									"vbttnBatteryStatus", true);
							LogFacade.logWithContext(this, "StartupActivity ::InIt-UI :: Monitoring is ON");
							Intent monitoringIntent = new Intent(this, MonitoringActivity.class);
							// MonitoringActivity answers with result 1000, which onActivityResult
							// handles.
							startActivityForResult(monitoringIntent,AlertConstants.MONITOR_REQUEST);
							overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

						}
						LogFacade.logWithContext(this, "StartupActivity ::InIt-UI :: navigating to monitoring");
					} else {
						showMonitoringNotStarted();
						AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.there_was_a_problem, appContext),
								AndroidUtility.getStringResource(R.string.loner_requires_location_service,
										appContext), null, false);
					}
				}
			}
			break;
			case 25:
				// The server version is stored, then read back and compared with the bundled
				// version_no string. A positive comparison opens the update dialog. Any exception,
				// including a missing "version" key, is only logged.
				try {
					PreferenceStore.putString(appContext,
							"serverAppVersionCheck", output.getString("version"));
					LogFacade.logWithContext(this, "StartupActivity :: Loner Server App Version:: "+output.getString("version"));
					if (AndroidUtility.compareVersions(PreferenceStore.getString(appContext,
									"serverAppVersionCheck", ""), AndroidUtility.getStringResource(R.string.version_no, appContext)) > 0) {
						LogFacade.logWithContext(this, "StartupActivity :: STASK_AppVersion is not same ");
						showUpdateDialog();
					} 

				} catch (Exception e) {
					LogFacade.logWithContext(this, "StartupActivity :: Invalid version " + e.toString());
				}

				break;
			
		}

	}

	/*
	 * Checks GPS, battery optimisation, Bluetooth availability and
	 * the app version
	 */

	@Override
	public void onPermissionsGranted(int requestId) {
		// Runs after permissions are granted. Its checks follow in order, and each can show its
		// own dialog or screen.
		if (!AndroidUtility.isLocationEnabled(this)) {
			showGpsDialog(getText(R.string.gps_settings).toString());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The battery-optimisation settings screen is opened only while the app is not yet exempt from them.
			// This needs API 23 or later, which is why it is guarded.
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				startActivity(intent);
			}
		}
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// loadDefaultDeviceAddress returns true on every path, so checkBluetooth runs whenever
			// the device supports Bluetooth LE.
			if(loadDefaultDeviceAddress()){
				checkBluetooth();
			}
		}else{
			Toast.makeText(this, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
		}
		//call check app version api only once per day
		if(!PreferenceStore.getString(appContext, "dateAppVersionCheck", "").equalsIgnoreCase(AndroidUtility.getCurrentUtcDate())){
			LogFacade.logWithContext(StartupActivity.this, "StartupActivity :: version check required");
			ConnectRequestManager.checkAppVersion(StartupActivity.this, StartupActivity.this);
			PreferenceStore.putString(appContext, "dateAppVersionCheck", AndroidUtility.getCurrentUtcDate());
		}
	}

	/*
	 * Load default device address to know about saved device bluetooth status
	 */
	private boolean loadDefaultDeviceAddress() {

		// A missing address, or one shorter than five characters such as "AB:C", is replaced from
		// "defaultdeviceaddress".
		if(deviceAddress == null || deviceAddress.length() < 5) {
			deviceAddress = PreferenceStore.getString(this, "defaultdeviceaddress", null);
		}
		if (deviceAddress != null ){
			int len = deviceAddress.length();
		}

		return true;
	}

	/*
	 * Activity result sent listener
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogFacade.logWithContext(StartupActivity.this, "StartupActivity :: onActivityResult :: clear Stack Of All Pending Request");
		// Any returning activity clears startPending, so the power-save check applies again on the
		// next start.
		startPending = false;

		// Only a monitoring result of 1000 or a return from permission settings is handled
		// further. Any other code only clears startPending.
		if (requestCode == AlertConstants.MONITOR_REQUEST
				&& resultCode == 1000) {
			if (pendingFileTimer != null) {
				LogFacade.log("StartupActivity :: Stop timer for sending pending files to firebase storage.");
				pendingFileTimer.cancel();
				pendingFileTimer = null;
			}


			boolean isNetworkOff = data.getBooleanExtra("isNetworkOff", false);
			boolean isLocationTurnedOff = data.getBooleanExtra("isLocationTurnedOff", false);
			boolean isAccessDenied = data.getBooleanExtra("access_denied", false);
			boolean shouldLogOff = data.getBooleanExtra("log_off", false);


			if (shouldLogOff) {
				LogFacade.logWithContext(StartupActivity.this, "StartupActivity :: onActivityResult :: sendLogoff() will be called");

				// The logoff is sent after a one-second delay on a Timer background thread, not
				// the main thread.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {

						ConnectRequestManager.sendLogoff(StartupActivity.this, StartupActivity.this);

					}
				}, 1000);
			}

			// Only one dialog is shown, in this order: network and location both off, network off,
			// location off, access denied. Example: network off and access denied both set shows
			// only the network dialog.
			if(isNetworkOff && isLocationTurnedOff) {
				LogFacade.logWithContext(this, "StartupActivity :: onActivityResult :: Location Error: Monitoring was stopped as location service was turned off");
				// The two messages are joined with " and " into one dialog text.
				String locationError = AndroidUtility.getStringResource(R.string.location_turned_off, appContext)+ " and "
						+ AndroidUtility.getStringResource(R.string.unable_logoff, appContext);
				
				AndroidUtility.showAlertDialog(this,
						AndroidUtility.getStringResource(R.string.location_error, appContext),
						locationError,getString(R.string.okay),false);
			}
			else if(isNetworkOff) {
				LogFacade.logWithContext(this, "StartupActivity :: onActivityResult :: Network Error: Monitoring was stopped as location service was turned off");
				
				AndroidUtility.showAlertDialog(this,
						AndroidUtility.getStringResource(R.string.cant_connect_network, appContext),
						AndroidUtility.getStringResource(R.string.unable_logoff, appContext),getString(R.string.okay),false);			
			}
			else if(isLocationTurnedOff){
				LogFacade.logWithContext(this, "StartupActivity :: onActivityResult :: Location Error: Monitoring was stopped as location service was turned off");
				AndroidUtility.showAlertDialog(this, 
						AndroidUtility.getStringResource(R.string.location_error, appContext),
						AndroidUtility.getStringResource(R.string.location_turned_off, appContext),getString(R.string.okay), false);

			}
			else if(isAccessDenied){

				LogFacade.logWithContext(this, "StartupActivity :: onActivityResult :: Unauthorized access denied to the logon endpoint.");
				logAnalyticsEvent("access_denied", "Logoff due to access denied");
				DialogHelper.showAlertDialog(StartupActivity.this, StartupActivity.this, AndroidUtility.getStringResource(R.string.error, StartupActivity.this), AndroidUtility.getStringResource(R.string.activation_failed, StartupActivity.this),
						AndroidUtility.getStringResource(R.string.okay, StartupActivity.this), null, new DialogCallback() {
							@Override
							public void onOk() {

								// Access denial ends in the same logOff that a sign-out broadcast
								// triggers.
								logOff();
							}

							@Override
							public void onOption() {
							}
						});


			}

			// Runs after every monitoring result of 1000, whatever dialog was shown.
			resetDeviceCache();

		}else if (requestCode == AlertConstants.PERMISSION_ON_SETTINGS) {

			// Returning from the settings screen asks for the same permissions again, with the
			// same request code.
			NetworkChecker.getInstance(this).requestPermissions(permissionMessages,
					AlertConstants.PERMISSION_ON_SETTINGS);
		}

	}

	/*
	 * Logout from sign-out alert
	 */
	private void logOff() {

		// Matches the access-denied path in handleLoginError, and also clears the stored messaging
		// token.
		PreferenceStore
				.putString(this, "device_id", null);
		PreferenceStore
				.putString(this, "access_token", null);

		// Sign-out and the launch screen follow only when device_id reads back as null.
		boolean isDeviceIdPresent = PreferenceStore.getString(this, "device_id", null) != null;
		if(!isDeviceIdPresent){
			//Clear the stored firebase token
			AppSettings.getInstance().setFirebaseToken(null);
			//Signing out from firebase for storage to fetch user id from next time
			PreferenceStore.putString(  this, "firebase_storage_user_id", null);
			//Sign out the current firebase auth
			FirebaseAuth.getInstance().signOut();
			//sign-out
			Intent loginIntent = new Intent(StartupActivity.this,LaunchLonerActivity.class);
			startActivityForResult(loginIntent, 1);
			// Finishing closes this screen so it is not left on the back stack.
			finish();
		}

	}

	/*Register device token with loner*/
	private void registerDevice(RegisterParam param) {
		ConnectionManager manager = new ConnectionManager();
		// Sends the stored auth token with the registration parameters. The outcome comes back
		// through the four listener callbacks.
		manager.registerDevice(AppSettings.getInstance().getAuthToken(),param, new RegistrationListener() {


			@Override
			public void onFail() {
				//Failure calling register device endpoint so retry again
				LogFacade.log("StartupActivity: Authentication token retry");
				// Starts the chain again from fetchAccessToken. With a token already stored, that
				// goes straight back to registerFirebaseToken.
				fetchAccessToken();
			}

            @Override
			public void onSuccess() {
				LogFacade.log("StartupActivity: Authentication token stored");
                // Stores the token that was just registered. registerFirebaseToken registers only
                // while the stored value reads "null".
                AppSettings.getInstance().setFirebaseToken(param.getFcmToken());
            }

			// Neither an invalid token nor an auth failure triggers a retry or any other action.
			@Override
			public void onInvalidToken() {
			}

			@Override
			public void onAuthFail() {
			}
		});
	}


	private void setCrashlyticsUser(){
		// Crash reports are tagged with the device id only when one is stored.
		String deviceId = PreferenceStore.getString(StartupActivity.this, "device_id", null);
		if(deviceId != null) {
			FirebaseCrashlytics.getInstance().setUserId(deviceId);
		}
	}



}
