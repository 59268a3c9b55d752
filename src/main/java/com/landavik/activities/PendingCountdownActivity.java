/*
 * Runs the countdown screen shown for a pending fall-detection or no-motion alert before it
 * escalates. handleAlertIntent reads the alert type from the intent, registers a location
 * receiver, fetches the UART service and builds the UI; it runs again from onNewIntent when the
 * same alert repeats. onCreate registers the screen with AlertActionHandler as the
 * CountdownListener, and onCountdownUpdate writes each remaining second into the view. Cancelling
 * with a network connection broadcasts the countdown cancel and finishes. Offline, a no-network
 * dialog appears, and its confirm also tells the device to shut down and acknowledge.
 * cleanupResources releases the dialog, the receiver and the pending ConnectRequestManager
 * request, and is reached from the acknowledge path, onDismiss and onDestroy.
 */
package com.landavik.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.handler.AlertActionHandler;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.LonerApplication;

import countdown.CountdownListener;

import app.countdown.ConnectRequestManager;

import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.SoundManager;
import app.alert.VibrationManager;

import app.prefs.AppSettings;

public class PendingCountdownActivity extends LonerActivity implements CountdownListener {
    /**
     * Reset to false each time an alert intent is handled; nothing in this class sets it to true.
     */
    public boolean alertHandled;
    private AlertType alertType;
    /**
     * Fetched again for every alert intent; onDialogOkClicked checks it for null before talking to
     * the device.
     */
    private UartService uartService;
    private LocationReceiver locationReceiver;
    // holding no network dialog to avoid repetition
    private Dialog noNetworkDialog;

    /**
     * Only kAlertTypeFallDetected gets the fall title and event; every other type, including none,
     * is shown as a no-motion alert. A repeated alert rebuilds the text and the click listener.
     */
    private void initUI() {

        findViewById(R.id.btnStop).setVisibility(View.GONE);

        // set display info based on alert type
        if (alertType == AlertType.kAlertTypeFallDetected) {
            LogFacade.logWithContext(this, "PendingCountdownActivity ::initUI : Fall Detection Alert");
            logAnalyticsEvent("potential_fall_alert", "Potential fall alert triggered");
            ((TextView) findViewById(R.id.txtAlertTitle)).setText(AndroidUtility.getStringResource(R.string.fall_detection_alert, this));
        } else {
            LogFacade.logWithContext(this, "PendingCountdownActivity ::initUI : No Motion Alert");
            logAnalyticsEvent("potential_no_motion_alert", "Potential no-motion alert triggered");
            ((TextView) findViewById(R.id.txtAlertTitle)).setText(AndroidUtility.getStringResource(R.string.no_motion_alert, this));
        }

        // set typeface and bold font for texts
        ((TextView) findViewById(R.id.txtAlertTitle)).setTypeface(AndroidUtility.getTahomaTypeface(this));
        ((TextView) findViewById(R.id.txtAlertSubTitle)).setTypeface(AndroidUtility.getTahomaTypeface(this));
        ((TextView) findViewById(R.id.txtCountdown)).setTypeface(AndroidUtility.getTahomaTypeface(this));
        ((Button) findViewById(R.id.btnCancel)).setTypeface(AndroidUtility.getHelveticaTypeface(this), Typeface.BOLD);

        // set on click listener for cancel button
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                logAnalyticsEvent("potential_alert_acknowledge", "Potential Alert Acknowledge by user");

                // Reset before the network check, so the monitoring screen's alert type becomes
                // none even when the offline dialog is shown instead.
                MonitoringActivity.setAlertType(AlertConstants.AlertType.kAlertTypeNone);
                // check network connected or not
                if (NetworkUtils.isNetworkConnected(PendingCountdownActivity.this)) {
                    LogFacade.logWithContext(PendingCountdownActivity.this, "PendingCountdownActivity :: Processing Potential Alert Acknowledgement");
                    // stop countdown
                    acknowledgeAlert();
                } else {
                    if (noNetworkDialog == null) {

                        LogFacade.logWithContext(PendingCountdownActivity.this, "PendingCountdownActivity :: cancel button clicked ...no network dialog shown");

                        noNetworkDialog = createAlertDialog(PendingCountdownActivity.this.getClass().getName(),
                                DialogType.LMNetworkDialog,
                                AndroidUtility.getStringResource(R.string.cant_connect_network, PendingCountdownActivity.this.getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel_fall_pending_alert, PendingCountdownActivity.this.getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel, PendingCountdownActivity.this.getApplicationContext()), null,
                                true,
                                false);

                        // Replaces the subject passed to createAlertDialog above; only the
                        // no-motion case actually changes the text.
                        if (alertType == AlertType.kAlertTypeFallDetected) {
                            setDialogSubject(AndroidUtility.getStringResource(R.string.cancel_fall_pending_alert, PendingCountdownActivity.this));
                        } else {
                            setDialogSubject(AndroidUtility.getStringResource(R.string.cancel_no_motion_pending_alert, PendingCountdownActivity.this));
                        }
                    }
                }
            }
        });

        // Runs after the Tahoma and Helvetica faces above, so these semibold and light fonts are
        // the ones that end up on the title, subtitle, countdown and cancel views.
        applyTypefaces();
    }

    /**
     * Runs from onCreate and again from onNewIntent when the same alert repeats. Each run
     * unregisters the earlier location receiver before it registers a new one.
     */
    private void handleAlertIntent(Intent intent) {

        // The extra is an ordinal into AlertType.values(), and a missing extra gives 0, the first
        // declared constant. A value outside the array's range throws
        // ArrayIndexOutOfBoundsException.
        int receivedAlertType = intent.getIntExtra("ALERT_TYPE", 0);
        alertType = AlertType.values()[receivedAlertType];

        // create location receiver to handle location services event
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
        }
        locationReceiver = getLocationReceiver();
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // The application's UART binder must be a UartService.LocalBinder; any other binder type
        // throws ClassCastException here.
        uartService = ((UartService.LocalBinder) LonerApplication.getUartBinder()).getService();

        alertHandled = false;
        initUI();
    }

    /**
     * Both cancel paths, online acknowledgement and offline confirm, send this same broadcast to
     * stop the countdown.
     */
    private void sendCancelCountdownBroadcast() {
        final Intent intent = new Intent("IF_CANCEL_PENDING_ALERT_WHILE_COUNTDOWN");
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(PendingCountdownActivity.this).sendBroadcast(intent);
    }

    /**
     * Empty so the back key cannot skip the pending alert.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The broadcast goes first so the countdown stops even though resource cleanup and finish
     * follow immediately.
     */
    private void acknowledgeAlert() {

        sendCancelCountdownBroadcast();

        cleanupResources();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Paired with getActiveInstance; set in onCreate and cleared in onDestroy.
     */
    public static void setActiveInstance(PendingCountdownActivity pendingCountdownActivity) {
        activeInstance = pendingCountdownActivity;
    }

    private void applyTypefaces() {
        ((Button) findViewById(R.id.btnCancel)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtCountdown)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtSecondsUntil)).setTypeface(getLightFont());
        ((TextView) findViewById(R.id.txtAlertTitle)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtAlertSubTitle)).setTypeface(getLightFont());
    }

    /**
     * Safe to call repeatedly, because each resource is nulled once released. A dialog that was
     * created but is not showing keeps its reference.
     */
    private void cleanupResources() {

        if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
            noNetworkDialog.dismiss();
            noNetworkDialog = null;
        }

        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }

        ConnectRequestManager.cancelRequest(this);
    }

    /**
     * Static, so it outlives the activity; onDestroy sets it to null.
     */
    private static PendingCountdownActivity activeInstance;

    public static PendingCountdownActivity getActiveInstance() {
        return activeInstance;
    }

    @Override
    public void onNetworkResumed() {
        super.onNetworkResumed();
    }

    /**
     * Receives the remaining seconds from the countdown and shows them as plain decimal text, for
     * example 15 shows as "15".
     */
    @Override
    public void onCountdownUpdate(int seconds) {
        ((TextView) findViewById(R.id.txtCountdown)).setText(String.valueOf(seconds));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    /**
     * Handles the offline dialog's confirm. After the countdown cancel, the device is shut down
     * and then sent kAlertTypeAcknowledge, provided a service was obtained. The alarm sound stops
     * only when phone alarm audio is enabled.
     */
    @Override
    protected void onDialogOkClicked(DialogType dialogType) {
        super.onDialogOkClicked(dialogType);

        sendCancelCountdownBroadcast();
        if (uartService != null) {
            uartService.shutDownDevice();
            uartService.sendAlertToDevice(AlertType.kAlertTypeAcknowledge);
        }
        LogFacade.logWithContext(PendingCountdownActivity.this, "PendingCountdownActivity :: no network dialog cancel click..going back to monitoring");

        // Stop the alarm sound if phone alarm audio is enabled
        AppSettings appSettings = AppSettings.getInstance();
        boolean isPhoneEnable = appSettings.isPhoneAlarmAudioEnabled();

        if (isPhoneEnable) {
            SoundManager.stopSound();
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Resources are always released, but the screen finishes only when doCleanup is false; with
     * true it stays open.
     */
    @Override
    public void onDismiss(boolean doCleanup) {
        super.onDismiss(doCleanup);

        cleanupResources();
        if (!doCleanup) {
            finish();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
    }

    /**
     * recreate runs onDestroy and then onCreate, which re-registers the receiver and callback from
     * getIntent. onNewIntent never calls setIntent, so getIntent still returns the launch intent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_countdown);

        LogFacade.logWithContext(PendingCountdownActivity.this, "PendingCountdownActivity :: onCreate");
        setActiveInstance(this);
        handleAlertIntent(getIntent());
        // Registered after the UI exists, so the first onCountdownUpdate has a text view to write
        // into.
        AlertActionHandler.setCallback(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so no countdown update reaches a destroyed activity.
        AlertActionHandler.setCallback(null);

        LogFacade.logWithContext(this, "PendingCountdownActivity :: onDestroy");
        setActiveInstance(null);
        // Stops the alert vibration whichever path ended the screen.
        VibrationManager.finishVibration();
        cleanupResources();
        setActiveInstance(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents flagged SAME_ALERT_TRIGGERED rerun the setup; any other new intent is
        // ignored.
        if (intent.getBooleanExtra("SAME_ALERT_TRIGGERED", false)) {
            handleAlertIntent(intent);
        }
    }
}
