/*
 * Shows an alarm screen for a fall or no-motion alert, chosen by the ALERT_TYPE intent extra, and
 * handles the user's acknowledgement. onCreate registers a local note receiver and a
 * location-provider receiver, then setupAlertView sets the title, icon, fonts and acknowledge
 * handler. Acknowledging always sends a local acknowledgement broadcast. With a network connection
 * it moves to AlertCheckinActivity and stops the sound; without one it shows a cancel dialog,
 * whose OK tells the check-in timer not to restart and closes the screen. Teardown runs in both
 * onDismiss and onDestroy, and back presses are ignored.
 */
package com.landavik.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.utils.AlertConstants;

import app.alert.AndroidUtility;
import app.alert.AlertType;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.SoundManager;
import app.alert.VibrationManager;
import app.prefs.AppSettings;

/**
 * Shows a fall or no-motion alert and lets the user acknowledge it
 */
public class AlertStateActivity extends LonerActivity
{
	/**
	 * Static handle set in onCreate and cleared in onDestroy; it is null when no alert screen is
	 * alive.
	 */
	private static AlertStateActivity activeInstance = null;
	/**
	 * Set in onCreate from the ordinal passed in the intent.
	 */
	private AlertConstants.AlertType alertType;
	/**
	 * At most one no-network dialog at a time; non-null while it is pending.
	 */
	private Dialog cancelDialog;
	private BroadcastReceiver noteReceiver;

	@Override
	public void onNetworkResumed() {
		LogFacade.logWithContext(this,"AlertStateActivity :: onNetworkConnected");
		super.onNetworkResumed();
			// When the network returns, the pending no-network dialog is dismissed so the user can
			// acknowledge normally.
			if (cancelDialog != null && cancelDialog.isShowing())
			{
				cancelDialog.dismiss();
				cancelDialog = null;
			}
	}
	/**
	 * 
	 * @return current instance of this activity
	 */
	public static AlertStateActivity getInstance()
	{
		return activeInstance;
	}

	/**
	 * Set current instance of this activity
	 * 
	 * @param instance	current instance
	 */
	public static void setInstance(AlertStateActivity instance)
	{
		activeInstance = instance;
	}
	private LocationReceiver locationReceiver = null;
	/**
	 * Read once in setupAlertView; stopAlarmSoundIfEnabled stops the sound only when this is true.
	 */
	private boolean alarmAudioEnabled = false;


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

	/**
	 * 
	 *  This displays the Alert (FAll / No Motion ) View
	 */
	private void setupAlertView()
	{
		alarmAudioEnabled = AppSettings.getInstance().isPhoneAlarmAudioEnabled();
		TextView txtAlert = this.findViewById(R.id.txtAlertTitle);
		ImageView ivAlertImage = this.findViewById(R.id.ivAlertImage);
		
		// Only the fall type gets the fall title and icon; every other type shows the no-motion
		// view.
		if(alertType == AlertConstants.AlertType.kAlertTypeFallDetetectedAlert)
		{
			logAnalyticsEvent("fall_alert", "Fall alert triggered");
			txtAlert.setText(getResources().getString(R.string.fall_detection));
			ivAlertImage.setImageResource(R.drawable.fall_detected_icon_1);
		}
		else 
		{
			logAnalyticsEvent("no_motion_alert", "No-motion alert triggered");
			txtAlert.setText(getResources().getString(R.string.no_motion_txt));
			ivAlertImage.setImageResource(R.drawable.no_motion_alert_icon_1);
		}
		txtAlert.setTypeface(AndroidUtility.getTahomaTypeface(this));
		
		TextView txtSent = this.findViewById(R.id.txtAlertSent);
		txtSent.setTypeface(AndroidUtility.getTahomaTypeface(this));
		
		Button btnAcknowledge = this.findViewById(R.id.btnAcknowledge);
		btnAcknowledge.setTypeface(AndroidUtility.getHelveticaTypeface(this),Typeface.BOLD);
		
		View btnStop = this.findViewById(R.id.btnStop);
		btnStop.setVisibility(View.GONE);
		View parentLayout = findViewById(R.id.parentId);
		parentLayout.setBackgroundColor(getResources().getColor(R.color.bkg_color_for_alert_screens));

		ImageView logo = findViewById(R.id.logo);
		logo.setColorFilter(getResources().getColor(R.color.white_color));
		btnAcknowledge.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				VibrationManager.pulseVibration();

				// The acknowledgement broadcast goes out before the network check, so it is sent
				// on both paths.
				Intent intent = new Intent("ACTION_DUO_ACKNOWLWEDGEMENT_RECIEVED");
				LocalBroadcastManager.getInstance(AlertStateActivity.this).sendBroadcast(intent);
				if(!NetworkUtils.isNetworkConnected(AlertStateActivity.this)){
					// Repeated taps while a dialog is pending do not stack further dialogs.
					if (cancelDialog == null)
			        {
						LogFacade.logWithContext(AlertStateActivity.this, "AlertStateActivity :: show no network dialog with cancel ok");
			        	Dialog dialog = createAlertDialog(AlertStateActivity.this.getClass().getName(), DialogType.LMNetworkDialog, AndroidUtility.getStringResource(R.string.cant_connect_network, AlertStateActivity.this.getApplicationContext()),
								AndroidUtility.getStringResource(R.string.cancel_fall_pending_alert, AlertStateActivity.this.getApplicationContext()), AndroidUtility.getStringResource(R.string.cancel, AlertStateActivity.this.getApplicationContext()), null, true, false);
		        	
				        // The subject is set after the dialog is created and depends on the alert
				        // type.
				        if(alertType == AlertConstants.AlertType.kAlertTypeFallDetetectedAlert){
					         setDialogSubject(AndroidUtility.getStringResource(R.string.cancel_fall_pending_alert, AlertStateActivity.this));
				        }else{
				        	 setDialogSubject(AndroidUtility.getStringResource(R.string.cancel_no_motion_pending_alert, AlertStateActivity.this));
				        }
				         cancelDialog = dialog;
				         cancelDialog.show();
			        }
				}else{
				Intent checkinIntent = new Intent(AlertStateActivity.this,AlertCheckinActivity.class);
				// Tells the check-in screen that a fall or no-motion alert led to it.
				checkinIntent.putExtra("CHECINFOR",AlertType.FALL_NO_MOTION_ALERT);
				startActivity(checkinIntent);
				stopAlarmSoundIfEnabled();
				LogFacade.logWithContext(AlertStateActivity.this, "AlertStateActivity :: Acknowledged : Navigate to check-in screen");
				finish();
				// The fade transition is applied to the switch that follows finish.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}

			}
		});
		// Runs last, so its semibold and regular fonts replace the Tahoma and Helvetica faces set
		// above.
		applyFonts();
	}

	/**
	 * Handles OK on the no-network dialog. It clears the dialog reference, broadcasts that
	 * check-in must not restart, stops the sound and closes.
	 */
	@Override
	protected void onDialogOkClicked(DialogType dialogType)
	{
		super.onDialogOkClicked(dialogType);
		LogFacade.logWithContext(this, "AlertStateActivity ::  no network dialog: cancel clicked : Finish activity");
		cancelDialog = null;
		sendCheckinInfo();
		stopAlarmSoundIfEnabled();
		finish();
	}

	/**
	 * Receiver for Note activity finished event
	 */
	private void registerNoteReceiver(){
		// Finishes this screen when the local ACTION_WEAR_CHECK_NOTE broadcast arrives.
		noteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	LogFacade.logWithContext(AlertStateActivity.this, "AlertStateActivity :: check in note completed and finish activity");
				  finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WEAR_CHECK_NOTE");
        LocalBroadcastManager.getInstance(AlertStateActivity.this).registerReceiver(noteReceiver, filter);
	}
	@Override
	public void onBackPressed(){

	}
	@Override
	public void onActivityClosed() {
		super.onActivityClosed();
		finish();
	}
	
	/**
	 * Stops the alert sound if phone alarm audio is enabled
	 */
	private void stopAlarmSoundIfEnabled()
	{
		if(alarmAudioEnabled)
			SoundManager.stopSound();
	}

	/**
	 * Tells the check-in timer not to restart
	 */
	private void sendCheckinInfo()
	{
		Intent checkinIntent = new Intent("IF_CHECKIN_INFO");
		// The false flag tells listeners of IF_CHECKIN_INFO that the check-in timer should not
		// restart.
		checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(checkinIntent);
	}

	private void stopLocationAndReceivers()
	{
		AndroidUtility.placeholder("Location for Alert screen(Fall/No motion) stop");
		
		// The receiver is nulled after unregistering, because both onDismiss and onDestroy run
		// this teardown.
		if (locationReceiver != null)
		{
			unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		// Any exception from the local unregistration is printed rather than stopping the
		// teardown.
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(noteReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onNetworkDisconnected() {
		super.onNetworkDisconnected();
		LogFacade.logWithContext(this, "AlertStateActivity :: onNetworkDisconnected");
	}
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_state);
        setInstance(this);

        // Defaults to 0, the first enum constant, when the extra is missing.
        int iAlertType = this.getIntent().getIntExtra("ALERT_TYPE", 0);
		// The value is used as an index into values(), so the sender must pass a valid ordinal of
		// AlertConstants.AlertType.
		alertType = AlertConstants.AlertType.values()[iAlertType];// Get Alert state 



		LogFacade.logWithContext(this, "AlertStateActivity :: onCreate");
		registerNoteReceiver();
		// Receiver for location provider changes
		locationReceiver = getLocationReceiver();
	    // Watches for location providers being turned on or off while the alert is shown.
	    registerReceiver(locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	    LogFacade.logWithContext(this, "AlertStateActivity :: sending alert web service");
	    // The view is set up after both receivers are registered.
	    setupAlertView();
    }

	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		LogFacade.logWithContext(this, "AlertStateActivity ::  onDestroy");
		setInstance(null);
		// This runs the same teardown as onDismiss; the null check on the location receiver keeps
		// a second pass from unregistering it again.
		stopLocationAndReceivers();
    }

	@Override
	public void onRetryRequested() {
		super.onRetryRequested();
		
	}

	private void applyFonts()
	{
		Button btnAcknowledge = this.findViewById(R.id.btnAcknowledge);
		btnAcknowledge.setTypeface(getSemiboldFont());

		TextView txtAlert = this.findViewById(R.id.txtAlertTitle);
		txtAlert.setTypeface(getSemiboldFont());

		TextView txtSent = this.findViewById(R.id.txtAlertSent);
		txtSent.setTypeface(getRegularFont());
	}
	@Override
	public void onDismiss(boolean forceLogout) {
		logDebug("<<<<<<<<AlertStateActivity :: doCleanup>>>>>>>");
		super.onDismiss(forceLogout);
		stopLocationAndReceivers();
		finish();
	}

}
