/*
 * Shows a countdown of about five seconds before an emergency alert, during which the user may
 * cancel. onCreate registers a location-provider receiver and schedules a TimerTask on a new Timer
 * every second. Each tick pulses vibration and updates the count on the UI thread. When the count
 * runs out, an online device asks the live MonitoringActivity to trigger the emergency alert,
 * while an offline one calls handleNetworkLost. After that, onNetworkResumed calls
 * resumeMonitoring again each time the network returns. Cancel stops the task and either creates a
 * no-network dialog or sends an acknowledgement request behind a progress dialog. onSuccess for
 * request 5, onError and dialog confirmation broadcast the cancel and finish. cleanup is shared by
 * onDestroy and onDismiss.
 */
package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.VibrationManager;
import app.countdown.ConnectRequestManager;

@SuppressLint("NewApi")
public class EmergencyCountdownActivity extends LonerActivity {

    /**
     * Created by the cancel button only when offline and only once. cleanup clears it only if it
     * is showing.
     */
    private Dialog countdownDialog;

    /**
     * Set in onCreate and cleared in onDestroy. getInstance returns null when no countdown screen
     * is alive.
     */
    private static EmergencyCountdownActivity instance;

    /**
     * Static, so it is shared by every instance of this screen. The latest onCreate overwrites it,
     * and cleanup or the cancel button of any instance cancels whichever task it holds.
     */
    private static TimerTask countdownTask;
    private Timer countdownTimer;
    private ProgressDialog progressDialog;
    private LocationReceiver providerReceiver;

    /**
     * Written on the Timer thread when the count ends and read by onNetworkResumed on the UI
     * thread.
     */
    private boolean countdownFinished = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emergency_countdown);
        setInstance(this);

        providerReceiver = getLocationReceiver();
        // Unregistered in cleanup, which nulls the field so a second cleanup skips it.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        LogFacade.logWithContext(this, "EmergencyCountdownActivity :: onCreate");
        logAnalyticsEvent("potential_sos_alert", "Potential sos alert triggered");
        setOverlayDelayedMode();
        setupViews();

        // start countdown
        countdownTask = new TimerTask() {

            // With ticks at 0, 1000, 2000 ... ms, secondsLeft goes 4, 3, 2, 1, 0. The screen shows 4
            // down to 0, and on the sixth tick (about 5 s) secondsLeft becomes -1 and the countdown
            // ends.
            int secondsLeft = 5;

            @Override
            public void run() {
                secondsLeft--;

                if (secondsLeft < 0) {
                    // Cancelling the task stops further ticks, but the Timer thread keeps running
                    // until cleanup cancels countdownTimer.
                    this.cancel();

                    // Set before the network check, so an offline ending can still resume
                    // monitoring later through onNetworkResumed.
                    countdownFinished = true;
                    LogFacade.logWithContext(EmergencyCountdownActivity.this, "EmergencyCountdownActivity :: countdown finished");
                    // resume monitoring only if there is network
                    if (!NetworkUtils.isNetworkConnected(EmergencyCountdownActivity.this)) {

                        // handleNetworkLost is posted to the UI thread because this code runs on
                        // the Timer thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleNetworkLost();
                            }
                        });
                    } else {
                        // The online path runs directly on the Timer thread.
                        VibrationManager.restartVibration();

                        resumeMonitoring();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // secondsLeft is read when the runnable executes on the UI thread, so a value
                        // changed by a later tick is what gets shown. Negative values are never
                        // displayed.
                        if (secondsLeft >= 0) {
                            VibrationManager.pulseVibration();

                            ((TextView) findViewById(R.id.txtCountdown)).setText("" + secondsLeft);
                        }
                    }
                });
            }
        };

        // The task is scheduled on a new Timer each time; cleanup cancels that Timer too.
        countdownTimer = new Timer();
        // A zero delay makes the first tick run at once, so 4 is shown immediately. Fixed-rate
        // scheduling keeps later ticks on the one-second grid.
        countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);

        applyFonts();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogFacade.logWithContext(this, "EmergencyCountdownActivity ::  onDestroy");
        setInstance(null);

        // cleanup also cancels requests still pending with ConnectRequestManager for this screen.
        cleanup();
    }

    @Override
    public void onDismiss(boolean finish) {
        // The flag only goes to the superclass. This screen releases its resources and finishes
        // either way.
        super.onDismiss(finish);

        cleanup();

        finish();
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();

        finish();
    }

    /**
     * Back presses are ignored, so the countdown can only be cancelled with the button or end on
     * its own.
     */
    @Override
    public void onBackPressed() {

        // to disable back button

    }

    @Override
    public void onError(int requestId, String errString, String errorCode, String errorDescription) throws JSONException {
        // Every error first broadcasts the cancel and finishes the screen, before the error itself
        // is examined.
        sendCancelBroadcast();
        this.finish();
        if (progressDialog != null) progressDialog.dismiss();

        // The match is case-insensitive. Other errors must be JSON with an "error" key, or a
        // JSONException reaches the caller.
        if (errString.equalsIgnoreCase("SSL ERROR")) {
            String message = AndroidUtility.getStringResource(R.string.ssl_error, this);
            String title = AndroidUtility.getStringResource(R.string.error, this);
            AndroidUtility.showAlertDialog(this, title, message, null, false);
        } else {
            JSONObject errJson = new JSONObject(errString);
            if (errJson.getString("error").equalsIgnoreCase("access_denied")) {
                Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // This runs cleanup and finish a second time, which the null checks in cleanup
                // allow.
                onDismiss(false);
            }
        }
    }

    @Override
    public void onSuccess(int requestId, JSONObject response, String tag) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // The progress dialog is dismissed for every response. Only request 5 closes the screen.
        if (requestId == 5) {
            sendCancelBroadcast();
            this.finish();
        }
    }

    @Override
    protected void onDialogOkClicked(DialogType dialogType) {
        super.onDialogOkClicked(dialogType);
        // Confirming the no-network dialog tells listeners the countdown was cancelled and closes
        // the screen.
        sendCancelBroadcast();
        LogFacade.logWithContext(this, "EmergencyCountdownActivity ::  no network dialog cancel click..going back to monitoring");
        finish();
    }

    public static EmergencyCountdownActivity getInstance() {
        return instance;
    }

    /**
     * Runs from onDestroy and can run again from onDismiss. The null checks and the nulling of
     * each field make a repeat run harmless.
     */
    private void cleanup() {
        LogFacade.logWithContext(this, "EmergencyCountdownActivity ::  cleanup");
        if (providerReceiver != null) {
            unregisterReceiver(providerReceiver);
            providerReceiver = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // A dialog that exists but is not showing keeps its reference.
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
            countdownDialog = null;
        }

        ConnectRequestManager.cancelRequest(this);
    }

    private void setupViews() {
        findViewById(R.id.btnStop).setVisibility(View.GONE);

        TextView emergency = findViewById(R.id.txtEmergency);
        emergency.setTypeface(AndroidUtility.getTahomaTypeface(this));

        TextView emergencySub = findViewById(R.id.txtEmergencySub);
        emergencySub.setTypeface(AndroidUtility.getTahomaTypeface(this));

        TextView countdown = findViewById(R.id.txtCountdown);
        countdown.setTypeface(AndroidUtility.getTahomaTypeface(this));

        Button cancel = findViewById(R.id.btnCancel);
        cancel.setTypeface(AndroidUtility.getHelveticaTypeface(this), Typeface.BOLD);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                logAnalyticsEvent("potential_alert_acknowledge", "Potential Alert Acknowledge by user");

                // Only the task is cancelled here. The Timer stays alive until cleanup runs.
                if (countdownTask != null)
                    countdownTask.cancel();

                countdownTask = null;

                if (!NetworkUtils.isNetworkConnected(EmergencyCountdownActivity.this)) {
                    // The dialog is created only once, guarded by countdownDialog being null.
                    if (countdownDialog == null) {
                        LogFacade.logWithContext(EmergencyCountdownActivity.this, "EmergencyCountdownActivity ::  cancel button clicked ...no network dialog shown");

                        countdownDialog = createAlertDialog(EmergencyCountdownActivity.this.getClass().getName(), DialogType.LMServiceCompletionDialog,
                                AndroidUtility.getStringResource(R.string.cant_connect_network, getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel_alert_text_emergency, getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel, getApplicationContext()), null,
                                true, false);
                    }
                } else {
                    // network available: send the alarm acknowledgement
                    ConnectRequestManager.sendAlarmAcknowledged(EmergencyCountdownActivity.this, EmergencyCountdownActivity.this);
                    LogFacade.logWithContext(EmergencyCountdownActivity.this, "EmergencyCountdownActivity ::  cancel button clicked ...no network dialog shown");
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // The progress dialog cannot be cancelled by the user. onSuccess or onError
                    // dismisses it when the acknowledgement request answers.
                    progressDialog = new ProgressDialog(EmergencyCountdownActivity.this, R.style.CustomProcessDialog);
                    progressDialog.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.process, null));
                    progressDialog.setTitle("Loading");
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

            }
        });
    }

    private void sendCancelBroadcast() {
        // The fixed "message" extra goes out with every cancel broadcast.
        Intent intent = new Intent("CANCEL_EMERGENCY_ALERT_WHILE_COUNTDOWN");
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(EmergencyCountdownActivity.this).sendBroadcast(intent);
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
    }

    @Override
    public void onNetworkResumed() {
        super.onNetworkResumed();

        // This does nothing while the countdown is still running or after it was cancelled.
        if (countdownFinished) {
            resumeMonitoring();
        }
    }

    private void resumeMonitoring() {
        // When no MonitoringActivity is alive, nothing is triggered.
        if (MonitoringActivity.getInstance() != null)
            MonitoringActivity.getInstance().triggerEmergencyAlert();
    }

    public static void setInstance(EmergencyCountdownActivity instance) {
        EmergencyCountdownActivity.instance = instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    /**
     * Called after setupViews in onCreate, so these fonts replace the Tahoma and Helvetica ones
     * set there.
     */
    private void applyFonts() {
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setTypeface(getSemiboldFont());

        TextView txtCountdown = findViewById(R.id.txtCountdown);
        txtCountdown.setTypeface(getSemiboldFont());

        TextView txtSecondsUntil = findViewById(R.id.txtSecondsUntil);
        txtSecondsUntil.setTypeface(getLightFont());

        TextView txtEmergency = findViewById(R.id.txtEmergency);
        txtEmergency.setTypeface(getSemiboldFont());

        TextView txtEmergencySub = findViewById(R.id.txtEmergencySub);
        txtEmergencySub.setTypeface(getLightFont());
    }


}
