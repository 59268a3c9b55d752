/*
 * Runs the silent SOS alert screen. On creation it registers the location receiver, styles the
 * views and, 100 ms later, places an emergency call, then waits for acknowledgement. Acknowledging
 * while online broadcasts the acknowledgement and hands over to AlertCheckinActivity.
 * Acknowledging while offline shows a single-button no-network dialog whose button broadcasts
 * check-in info and closes the screen. The screen also finishes on a check-in note broadcast, on a
 * dismissal for a different alert, or on an access_denied error. A new intent for the same,
 * unacknowledged alert runs the start sequence again.
 */
package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AlertType;
import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.VibrationManager;

@SuppressLint("NewApi")
public class SilentAlertActivity extends LonerActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so getCurrent returns the live screen only while
	 * it exists.
	 */
	private static SilentAlertActivity current = null;
	private BroadcastReceiver checkInReceiver;
	/**
	 * Written by onDismiss and onNewIntent; true means the incoming alert repeats the one already
	 * on screen.
	 */
	boolean sameAlert = false;
	private boolean acknowledged;
	boolean alertAcked = false;
	/**
	 * Starts true and becomes false at most once, on the first check-in note; it only decides
	 * whether that note is logged.
	 */
	boolean checkInPending = true;
	/**
	 * Non-null while the no-network dialog built here exists, which stops further taps from
	 * stacking more dialogs.
	 */
	private Dialog dialog;
	/**
	 * Holds the receiver this screen registered; unregisterLocationReceiver sets it to null so the
	 * receiver is unregistered only once.
	 */
	private LocationReceiver locationReceiver;


	/**
	 * Empty, so the back button does nothing on the alert screen.
	 */
	@Override
	public void onBackPressed() {
	}

	private void setupViews() {
		((TextView) findViewById(R.id.txtSilent)).setTypeface(AndroidUtility.getTahomaTypeface(this));
		((TextView) findViewById(R.id.txtAlertSent)).setTypeface(AndroidUtility.getTahomaTypeface(this));

		((Button) findViewById(R.id.btnEmergencyAcknowledge)).setTypeface(AndroidUtility.getHelveticaTypeface(this), Typeface.BOLD);

		findViewById(R.id.btnStop).setVisibility(View.GONE);
		findViewById(R.id.parentId).setBackgroundColor(getResources().getColor(R.color.bkg_color_for_alert_screens));
		// change logo color
		ImageView logo = findViewById(R.id.logo);
		logo.setColorFilter(getResources().getColor(R.color.white_color));

		findViewById(R.id.btnEmergencyAcknowledge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The vibration and the acknowledged flag are set before the network check, so
				// they apply even when offline.
				VibrationManager.pulseVibration();
				acknowledged = true;
				// Online path: broadcast the acknowledgement, open check-in with the SILENT_ALERT
				// type, then finish, with the fade animation applied right after finish.
				if (NetworkUtils.isNetworkConnected(SilentAlertActivity.this)) {
					Intent ackIntent = new Intent("ACTION_DUO_ACKNOWLWEDGEMENT_RECIEVED");
					LocalBroadcastManager.getInstance(SilentAlertActivity.this).sendBroadcast(ackIntent);
					Intent checkinIntent = new Intent(SilentAlertActivity.this, AlertCheckinActivity.class);
					checkinIntent.putExtra("CHECINFOR", AlertType.SILENT_ALERT);
					startActivity(checkinIntent);
					LogFacade.logWithContext(SilentAlertActivity.this, "SilentAlertActivity :: Acknowledged : Navigate to check-in screen");
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					// Offline path: only one dialog is built. Its second caption is null and it is
					// not cancelable, so the cancel button, handled in onDialogOkClicked, is its
					// only control.
					if (dialog == null) {
						LogFacade.logWithContext(SilentAlertActivity.this, "SilentAlertActivity ::  show no network dialog with cancel ok");
						dialog = createAlertDialog(SilentAlertActivity.this.getClass().getName(),
								DialogType.LMDefaultDialog,
								AndroidUtility.getStringResource(R.string.cant_connect_network,
										getApplicationContext()),
								AndroidUtility.getStringResource(R.string.cancel_alert_text_silent,
										getApplicationContext()),
								AndroidUtility.getStringResource(R.string.cancel,
										getApplicationContext()), null, true, false);
					}

				}

			}
		});
	}

	private void startSilentAlert() {
		// Reuses the parent's receiver and registers it for location provider changes.
		locationReceiver = getLocationReceiver();
		registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		acknowledged = false;
		setupViews();
		Handler handler = new Handler();
		// The emergency call is posted to run 100 ms later on this thread's looper instead of
		// being placed inline.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AndroidUtility.makeEmergencyCall(SilentAlertActivity.this);
			}
		}, 100);
		AndroidUtility.placeholder("Location for SILENT start");
		// Runs after setupViews, so these regular fonts replace the Tahoma and Helvetica faces set
		// there.
		applyFonts();

	}

	private void registerCheckInReceiver() {
		checkInReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver removes itself on the first note, so later notes are not delivered
				// to it.
				LocalBroadcastManager.getInstance(SilentAlertActivity.this).unregisterReceiver(checkInReceiver);
				if (checkInPending) {
					LogFacade.logWithContext(SilentAlertActivity.this, "SilentAlertActivity ::  check in note completed and finish activity");
					checkInPending = false;
				}
				// Finishes whether or not the check-in was still pending.
				finish();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_WEAR_CHECK_NOTE");
		LocalBroadcastManager.getInstance(this).registerReceiver(checkInReceiver, filter);
	}

	public static SilentAlertActivity getCurrent() {
		return current;
	}

	public static void setCurrent(SilentAlertActivity current) {
		SilentAlertActivity.current = current;
	}

	@Override
	public void onNetworkResumed() {
		// Once the network is back, the no-network dialog is closed and cleared, so the next tap
		// takes the online path or builds a fresh dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		super.onNetworkResumed();
	}

	@Override
	public void onNetworkDisconnected() {
		super.onNetworkDisconnected();
	}

	private void applyFonts() {

		((Button) findViewById(R.id.btnEmergencyAcknowledge)).setTypeface(getRegularFont());

		((TextView) findViewById(R.id.txtSilent)).setTypeface(getRegularFont());
		((TextView) findViewById(R.id.txtAlertSent)).setTypeface(getRegularFont());
	}
	@Override
	protected void onDialogOkClicked(DialogType dialogType) {
		// Handles the no-network dialog's only button: broadcast IF_CHECKIN_INFO with restart set
		// to false, clear the dialog field, and close the screen.
		super.onDialogOkClicked(dialogType);
		LogFacade.logWithContext(this, "SilentAlertActivity :: no network dialog: cancel clicked : Finish activity");
		sendCheckinInfo();
		dialog = null;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setupViews, which looks up views in this layout; the parent also builds
		// its overlay in setContentView.
		setContentView(R.layout.silent_alert);

		registerCheckInReceiver();
		setCurrent(this);
		LogFacade.logWithContext(this, "SilentAlertActivity :: onCreate");
		logAnalyticsEvent("silent_sos_alert", "Silent sos alert triggered");
		Intent intent = getIntent();

		startSilentAlert();

		// Read after startSilentAlert, so ALERT_ACK in the launch intent does not stop the
		// emergency call from being placed.
		if (null != intent)
			alertAcked = intent.getBooleanExtra("ALERT_ACK", false);
	}

	@Override
	protected void onDestroy() {
		// Parent teardown runs first; then this screen's receivers and vibration are released and
		// the static instance is cleared.
		super.onDestroy();
		LogFacade.logWithContext(this, "SilentAlertActivity ::  onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(checkInReceiver);
		setCurrent(null);
		VibrationManager.finishVibration();
		unregisterLocationReceiver();
	}

	private void unregisterLocationReceiver(){
		LogFacade.logWithContext(this, "SilentAlertActivity ::  cleanup");
		// The null check and reset let both onDismiss and onDestroy call this without
		// unregistering twice.
		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
	}
	@Override
	public void onDismiss(boolean sameAlert) {
		super.onDismiss(sameAlert);
		this.sameAlert = sameAlert;
		unregisterLocationReceiver();

		// A repeat of the same alert keeps the screen open; any other dismissal closes it.
		if (!sameAlert) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sameAlert = intent.getBooleanExtra("SAME_ALERT_TRIGGERED", false);
		boolean alert_ack = intent.getBooleanExtra("ALERT_ACK", false);
		// SAME_ALERT_TRIGGERED true with ALERT_ACK false reruns the start sequence, including a
		// new emergency call; ALERT_ACK true, or a different alert, does nothing.
		if (sameAlert && !alert_ack) {
			startSilentAlert();

		}
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	private void sendCheckinInfo() {
		Intent intent = new Intent("IF_CHECKIN_INFO");
		intent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onRetryRequested() {
		super.onRetryRequested();
	}

	/**
	 * Empty and without a super call, so the base progress dialog is not dismissed on success.
	 */
	@Override
	public void onSuccess(int requestCode, JSONObject response, String tag) {

	}


	@Override
	public void onError(int requestCode, String response, String errorCode, String errorDescription) throws JSONException {
		// Does not call the base method, so the progress dialog is left alone. A literal "SSL
		// ERROR" response shows an error alert; any other response is parsed as JSON, and invalid
		// JSON or a missing error key throws JSONException to the caller.
		if (response.equalsIgnoreCase("SSL ERROR")) {
			String strTitle = AndroidUtility.getStringResource(R.string.error, this);
			String strMessage = AndroidUtility.getStringResource(R.string.ssl_error, this);
			AndroidUtility.showAlertDialog(this, strTitle, strMessage, null, false);

		} else {
			JSONObject jsonObject = new JSONObject(response);
			// An access_denied error, in any letter case, broadcasts the unauthorized action and
			// dismisses as a different alert, which finishes the screen.
			if (jsonObject.getString("error").equalsIgnoreCase("access_denied")) {
				Intent accessDeniedI = new Intent("ACTION UNAUTHORIZED ACCESS");
				LocalBroadcastManager.getInstance(this).sendBroadcast(accessDeniedI);

				onDismiss(false);
			}
		}
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the saved locale before the activity uses it, so resources
		// load in that language.
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

}
