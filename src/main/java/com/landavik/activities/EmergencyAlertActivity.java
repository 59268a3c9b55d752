/*
 * Shows the emergency alert screen, places an emergency call shortly after it opens, and waits for
 * the user or a watch check-in note to close it. Both onCreate and onNewIntent (when the same
 * alert fires again without an acknowledgement) go through startEmergencyAlert. That method
 * registers the check-in receiver and a location-provider receiver, takes the UART service from
 * the application binder, binds the views and posts the call 100 ms later. The acknowledge button
 * either shows a no-network dialog and notifies the device, or opens the check-in screen and
 * finishes. The static instance lives from onCreate to onDestroy, and releaseResources is shared
 * by onDestroy and onDismiss.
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
import com.landavik.bluetooth.UartService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.LonerApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AndroidUtility;
import app.alert.AlertType;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.SoundManager;
import app.alert.VibrationManager;
import app.prefs.AppSettings;

@SuppressLint("NewApi")
public class EmergencyAlertActivity extends LonerActivity {

    /**
     * Set to false after the first check-in note, so notification cancelling and sound stopping
     * happen once. startEmergencyAlert does not reset it, so on a later note only finish runs.
     */
    boolean checkinPending = true;
    /**
     * Lets other code reach the live screen through getInstance. It is null before onCreate and
     * after onDestroy.
     */
    private static EmergencyAlertActivity instance;

    /**
     * True when the launching intent carries ALERT_ACK, or once the acknowledge button takes the
     * online path. onNewIntent sets it back to false when the same alert fires again
     * unacknowledged.
     */
    public boolean acknowledged = false;

    /**
     * Non-null while a no-network dialog exists, which keeps repeated taps from creating a second
     * one. onDialogOkClicked and onNetworkResumed clear it.
     */
    private Dialog alertDialog;

    private LocationReceiver providerReceiver;
    private UartService uartService;
    private boolean alarmAudioEnabled = false;
    private BroadcastReceiver alertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogFacade.logWithContext(this, "EmergencyAlertActivity :: onCreate");
        logAnalyticsEvent("sos_alert", "Sos alert triggered");
        setContentView(R.layout.emergency_alert);
        setInstance(this);

        // The alert starts before ALERT_ACK is read, so acknowledged is still false while the
        // receivers and the call are set up.
        startEmergencyAlert();

        Intent intent = getIntent();
        if (intent != null) {
            acknowledged = intent.getBooleanExtra("ALERT_ACK", false);
        }


        // Vibration is stopped after the alert is started, and again on every onNewIntent.
        VibrationManager.finishVibration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This unregisters the check-in receiver, which may already have unregistered itself when
        // a note arrived.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);

        setInstance(null);

        releaseResources();
    }

    /**
     * Used by onDestroy and by onDismiss. providerReceiver is nulled after unregistering, so a
     * second call does not unregister it again.
     */
    private void releaseResources() {
        if (providerReceiver != null) {
            unregisterReceiver(providerReceiver);
            providerReceiver = null;
        }
        try {
            // Only the reference is dropped. Nothing is called on the service itself.
            if (uartService != null) {
                uartService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogFacade.logWithContext(this, "EmergencyAlertActivity :: onNewIntent");

        // Both extras default to false, so an intent without them only stops vibration.
        boolean sameAlertTriggered = intent.getBooleanExtra("SAME_ALERT_TRIGGERED", false);

        boolean ack = intent.getBooleanExtra("ALERT_ACK", false);

        // finish vibration
        VibrationManager.finishVibration();


        // Any other combination of the two extras leaves the running alert untouched.
        if (sameAlertTriggered && !ack) {
            acknowledged = false;
            // Runs startEmergencyAlert again, which replaces alertReceiver and providerReceiver
            // with newly registered ones and places the emergency call again.
            startEmergencyAlert();
        }
    }

    /**
     * Returns null when no emergency alert screen is alive.
     */
    public static EmergencyAlertActivity getInstance() {
        return instance;
    }

    private void setupViews() {

        // alarmAudioEnabled follows the phone alarm audio setting. stopAlarmSoundIfEnabled only
        // stops sound when it is true.
        alarmAudioEnabled = AppSettings.getInstance().isPhoneAlarmAudioEnabled();

        TextView txtEmer = findViewById(R.id.txtEmer);
        txtEmer.setTypeface(AndroidUtility.getTahomaTypeface(this));

        TextView txtAlertSentEmer = findViewById(R.id.txtAlertSent_Emer);
        txtAlertSentEmer.setTypeface(AndroidUtility.getTahomaTypeface(this));

        Button emerAck = findViewById(R.id.btnEmergencyAcknowledge);
        // applyFonts runs after setupViews in startEmergencyAlert and replaces these typefaces.
        emerAck.setTypeface(AndroidUtility.getHelveticaTypeface(this), Typeface.BOLD);

        findViewById(R.id.btnStop).setVisibility(View.GONE);
        findViewById(R.id.parentId).setBackgroundColor(getResources().getColor(R.color.bkg_color_for_alert_screens));
        ImageView img = findViewById(R.id.logo);
        img.setColorFilter(getResources().getColor(R.color.white_color));

        findViewById(R.id.btnEmergencyAcknowledge).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The vibration pulse and the acknowledgement broadcast happen on every tap,
                // whatever the network state.
                VibrationManager.pulseVibration();

                final Intent ackIntent = new Intent("ACTION_DUO_ACKNOWLWEDGEMENT_RECIEVED");
                LocalBroadcastManager.getInstance(EmergencyAlertActivity.this).sendBroadcast(ackIntent);

                if (!NetworkUtils.isNetworkConnected(EmergencyAlertActivity.this)) {
                    // The device is notified only when the dialog is first created, so further
                    // taps while it is open do nothing more.
                    if (alertDialog == null) {

                        LogFacade.logWithContext(EmergencyAlertActivity.this, "EmergencyAlertActivity :: show no network dialog with cancel");

                        alertDialog = createAlertDialog(EmergencyAlertActivity.this.getClass().getName(), DialogType.LMServiceCompletionDialog,
                                AndroidUtility.getStringResource(R.string.cant_connect_network, getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel_alert_text_emergency, getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel, getApplicationContext()), null,
                                true, false);

                        alertDialog.show();
                        // sendAlertType does nothing while uartService is null.
                        sendAlertType(com.landavik.utils.AlertConstants.AlertType.kAlertTypeAcknowledge);

                    }
                } else {
                    // The online path marks the alert acknowledged, opens the check-in screen for
                    // an emergency alert, and stops the sound before this screen finishes.
                    Intent intent = new Intent(EmergencyAlertActivity.this, AlertCheckinActivity.class);
                    intent.putExtra("CHECINFOR", AlertType.EMERGENCY_ALERT);
                    acknowledged = true;
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    LogFacade.logWithContext(EmergencyAlertActivity.this, "EmergencyAlertActivity ::  Acknowledged : Navigate to check-in screen");
                    stopAlarmSoundIfEnabled();
                    finish();
                }

            }
        });
    }

    private void startEmergencyAlert() {
        LogFacade.logWithContext(this, "EmergencyAlertActivity :: onNewIntent");
        // The layout is inflated again, so a restart from onNewIntent binds setupViews and
        // applyFonts to fresh views.
        setContentView(R.layout.emergency_alert);

        registerAlertReceiver();

        {
            // The cast runs on every call and getService is reached only when uartService is null.
            // At that point the binder must be a non-null UartService.LocalBinder, or this throws.
            UartService.LocalBinder uartBinder = (UartService.LocalBinder) LonerApplication.getUartBinder();
            // The service is fetched from the binder only when no uartService is held yet.
            if (uartService == null) {
                uartService = uartBinder.getService();
            }
        }

        // A restart unregisters the earlier location receiver before it registers a new one.
        if (providerReceiver != null) {
            unregisterReceiver(providerReceiver);
        }
        // getLocationReceiver is inherited. The receiver listens for location providers being
        // switched on or off.
        providerReceiver = getLocationReceiver();
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        LogFacade.logWithContext(this, "EmergencyAlertActivity :: Sending emergency alert web service");
        // setupViews runs after the receivers are registered, and it rereads alarmAudioEnabled
        // every time the alert starts.
        setupViews();

        // place the emergency call after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                LogFacade.logWithContext(EmergencyAlertActivity.this, "EmergencyAlertActivity :: making emergency call");
                AndroidUtility.makeEmergencyCall(EmergencyAlertActivity.this);
            }
        }, 100);


        // Runs after setupViews, so these semibold and regular fonts are the ones left on screen.
        applyFonts();
    }

    /**
     * Each call replaces the alertReceiver field, after unregistering the earlier receiver.
     */
    private void registerAlertReceiver() {
        if (alertReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        }
        // finishes this screen when a check-in note arrives from the watch
        alertReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (checkinPending) {
                    LogFacade.logWithContext(EmergencyAlertActivity.this, "EmergencyAlertActivity :: check in note completed and finish activity by android watch");
                    ActivityLauncher.cancelEmergencyNotification();
                    ActivityLauncher.cancelAllNotifications();

                    // The receiver unregisters itself, so no further check-in note reaches this
                    // instance.
                    LocalBroadcastManager.getInstance(EmergencyAlertActivity.this).unregisterReceiver(alertReceiver);
                    stopAlarmSoundIfEnabled();
                    checkinPending = false;
                }
                // finish runs for every note, even once checkinPending is already false.
                finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WEAR_CHECK_NOTE");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, filter);
    }

    private void sendAlertType(com.landavik.utils.AlertConstants.AlertType type) {
        if (uartService != null)
            uartService.sendAlertToDevice(type);
    }

    public static void setInstance(EmergencyAlertActivity instance) {
        EmergencyAlertActivity.instance = instance;
    }

    /**
     * Back presses are ignored, so the screen closes only through acknowledgement, a check-in note
     * or a dismissal.
     */
    @Override
    public void onBackPressed() {
        // to disable back button
        // and don't call super
    }

    @Override
    public void onError(int requestId, String errString, String errorCode, String errorDescription) throws JSONException {

        // The match is case-insensitive. Any other errString must be a JSON object with an "error"
        // key, or a JSONException reaches the caller.
        if (errString.equalsIgnoreCase("SSL ERROR")) {
            String message = AndroidUtility.getStringResource(R.string.ssl_error, this);
            String title = AndroidUtility.getStringResource(R.string.error, this);
            AndroidUtility.showAlertDialog(this, title, message, null, false);
        } else {
            JSONObject errJson = new JSONObject(errString);
            // Errors other than access_denied are ignored here.
            if (errJson.getString("error").equalsIgnoreCase("access_denied")) {
                Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // false means onDismiss also finishes this screen after releasing resources.
                onDismiss(false);
            }
        }
    }

    @Override
    public void onSuccess(int requestId, JSONObject response, String tag) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    private void applyFonts() {
        Button btnAcknowledge = findViewById(R.id.btnEmergencyAcknowledge);
        btnAcknowledge.setTypeface(getSemiboldFont());

        TextView txtEmergency = findViewById(R.id.txtEmer);
        txtEmergency.setTypeface(getSemiboldFont());

        TextView txtEmergencySub = findViewById(R.id.txtAlertSent_Emer);
        txtEmergencySub.setTypeface(getRegularFont());
    }

    /**
     * dialogType is not checked. The only dialog created here is the no-network one, and
     * confirming it clears the field, tells check-in not to restart and closes the screen.
     */
    @Override
    protected void onDialogOkClicked(DialogType dialogType) {
        super.onDialogOkClicked(dialogType);

        LogFacade.logWithContext(this, "EmergencyAlertActivity ::  no network dialog: Cancel clicked : Redirecting Monitoring");
        alertDialog = null;

        sendCheckinRestart();
        this.finish();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onDismiss(boolean onlyServices) {
        LogFacade.logWithContext(this, "EmergencyAlertActivity :: doCleanup");

        // With onlyServices true, resources are released but the screen stays open.
        super.onDismiss(onlyServices);

        AndroidUtility.placeholder("Location for EMERGENCY stop");

        releaseResources();
        if (!onlyServices) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();

        finish();
    }

    @Override
    public void onRetryRequested() {
        super.onRetryRequested();
    }

    @Override
    public void onNetworkResumed() {
        super.onNetworkResumed();

        // When the network comes back, the no-network dialog is closed and the field cleared, so
        // the next tap can take the online path.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
    }

    private void stopAlarmSoundIfEnabled() {
        if (alarmAudioEnabled) {
            SoundManager.stopSound();
        }
    }

    /**
     * The broadcast carries ALERT_CHECKIN_SHOULD_RESTART set to false.
     */
    private void sendCheckinRestart() {
        Intent intent = new Intent("IF_CHECKIN_INFO");
        intent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
