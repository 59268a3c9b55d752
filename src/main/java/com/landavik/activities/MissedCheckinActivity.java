/*
 * Runs the full-screen alert shown when a check-in is missed and waits for the user to acknowledge
 * it. With a network connection, acknowledging broadcasts the acknowledgement, opens
 * AlertCheckinActivity with the missed check-in type and closes this screen. Without one, a
 * no-network dialog is built; confirming it asks for the check-in to restart, stops the phone
 * alarm sound when that setting is on, and closes the screen. onCreate registers a
 * location-provider receiver and a local note receiver. cleanup, run from onDismiss and onDestroy,
 * unregisters both and cancels all notifications. A static field points at the live instance while
 * it exists.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.utils.ActivityLauncher;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AndroidUtility;
import app.alert.AlertType;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.SoundManager;

import app.prefs.AppSettings;

@SuppressLint("NewApi")
public class MissedCheckinActivity extends LonerActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getActiveInstance returns null once this screen
     * has been destroyed.
     */
    private static MissedCheckinActivity activeInstance;
    private LocationReceiver locationReceiver;
    private Dialog noNetworkDialog;
    private BroadcastReceiver noteReceiver;
    /**
     * Starts true and is only ever cleared by the note receiver; it decides whether that receiver
     * logs, not whether it finishes.
     */
    boolean checkinNotePending = true;

    /**
     * Any local broadcast with action "ACTION_WEAR_CHECK_NOTE" finishes this screen, whether or
     * not the flag is still set. The receiver is kept in a field so cleanup can unregister the
     * same instance.
     */
    private void registerNoteReceiver() {
        noteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (checkinNotePending) {
                    LogFacade.logWithContext(MissedCheckinActivity.this, "MissedCheckinActivity ::check in note completed and finish activity");
                    checkinNotePending = false;
                }
                finish();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WEAR_CHECK_NOTE");
        // Registered with LocalBroadcastManager, so only in-process broadcasts reach it, and
        // cleanup must unregister it through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(noteReceiver, filter);
    }

    public static void setActiveInstance(MissedCheckinActivity instance) {
        activeInstance = instance;
    }

    /**
     * Called after setupViews in onCreate, so these fonts replace the Tahoma and Helvetica faces
     * that setupViews put on the same three views.
     */
    private void applyTypefaces() {
        ((Button) findViewById(R.id.btnAcknowledge)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtMissedCheckin)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtAlertSent_Missed)).setTypeface(getRegularFont());
    }

    /**
     * Left empty so the back key cannot dismiss the alert; the screen closes only through
     * acknowledge, the dialog or the callbacks that call finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sent only from the no-network dialog's confirm, with ALERT_CHECKIN_SHOULD_RESTART set to
     * true on action IF_CHECKIN_INFO.
     */
    private void sendRestartCheckinBroadcast() {
        // sending broadcast
        final Intent restartCheckin = new Intent("IF_CHECKIN_INFO");
        restartCheckin.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
        LocalBroadcastManager.getInstance(MissedCheckinActivity.this).sendBroadcast(restartCheckin);
    }

    /**
     * Can run twice, from onDismiss and again from onDestroy; nulling locationReceiver after
     * unregistering makes the second run skip that step.
     */
    private void cleanup() {
        LogFacade.logWithContext(this, "MissedCheckinActivity :: cleanup()");
        ActivityLauncher.cancelAllNotifications();
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noteReceiver);
    }

    public static MissedCheckinActivity getActiveInstance() {
        return activeInstance;
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.txtMissedCheckin)).setTypeface(AndroidUtility.getTahomaTypeface(this));
        ((TextView) findViewById(R.id.txtAlertSent_Missed)).setTypeface(AndroidUtility.getTahomaTypeface(this));
        Button btnAcknowledge = ((Button) findViewById(R.id.btnAcknowledge));
        btnAcknowledge.setTypeface(AndroidUtility.getHelveticaTypeface(this), Typeface.BOLD);

        // The stop control in the shared layout has no role on this screen.
        findViewById(R.id.btnStop).setVisibility(View.GONE);

        findViewById(R.id.parentId).setBackgroundColor(getResources().getColor(R.color.bkg_color_for_alert_screens));
        ((ImageView) findViewById(R.id.logo)).setColorFilter(getResources().getColor(R.color.white_color));

        // The acknowledge action depends on connectivity at the moment of the tap, not on any
        // earlier network callback.
        btnAcknowledge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // check network connected or not
                if (NetworkUtils.isNetworkConnected(MissedCheckinActivity.this)) {
                    // Broadcast before the next screen starts, so listeners learn of the
                    // acknowledgement even though this activity finishes right after.
                    final Intent ackIntent = new Intent("ACTION_DUO_ACKNOWLWEDGEMENT_RECIEVED");
                    LocalBroadcastManager.getInstance(MissedCheckinActivity.this).sendBroadcast(ackIntent);

                    final Intent intent = new Intent(MissedCheckinActivity.this, AlertCheckinActivity.class);
                    // The missed check-in type travels under the extra key CHECINFOR, and the
                    // started screen reads the reason from there.
                    intent.putExtra("CHECINFOR", AlertType.MISSED_CHECKIN);
                    startActivity(intent);
                    LogFacade.logWithContext(MissedCheckinActivity.this, "MissedCheckinActivity :: Acknowledged : Navigate to check-in screen");
                    // finish comes before overridePendingTransition, so the fade animations apply
                    // to this exit together with the new screen's entry.
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // show no network dailog
                } else {

                    // While a dialog is held, repeated offline taps do nothing. The field is
                    // cleared by onNetworkResumed, but only when the dialog is showing, and by
                    // onDialogOkClicked.
                    if (noNetworkDialog == null) {
                        LogFacade.logWithContext(MissedCheckinActivity.this, "MissedCheckinActivity ::show no network dialog with cancel ok");
                        noNetworkDialog = createAlertDialog(MissedCheckinActivity.this.getClass().getName(),
                                DialogType.LMDefaultDialog,
                                AndroidUtility.getStringResource(R.string.cant_connect_network, MissedCheckinActivity.this.getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel_alert_text_missed_checkin, MissedCheckinActivity.this.getApplicationContext()),
                                AndroidUtility.getStringResource(R.string.cancel, MissedCheckinActivity.this.getApplicationContext()), null,
                                true,
                                false);
                    }
                }
            }
        });
    }

    /**
     * Closes the no-network dialog once connectivity returns and forgets it, so a later offline
     * tap builds a new one.
     */
    @Override
    public void onNetworkResumed() {
        super.onNetworkResumed();
        LogFacade.logWithContext(this, "MissedCheckinActivity :: onNetworkConnected");
        if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
            noNetworkDialog.dismiss();
            noNetworkDialog = null;
        }
    }

    /**
     * An SSL failure is matched case-insensitively and shown as a dialog. Any other statusReason
     * must be JSON with an "error" key, or a JSONException reaches the caller. For example,
     * {"error":"ACCESS_DENIED"} sends the unauthorized broadcast and calls onDismiss(false), which
     * cleans up and finishes.
     */
    @Override
    public void onError(int requestId, String
            statusReason, String errorCode, String errorDescription) throws JSONException {

        if (statusReason.equalsIgnoreCase("SSL ERROR")) {
            AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.error, this),
                    AndroidUtility.getStringResource(R.string.ssl_error, this), null, false);
        } else {
            JSONObject msgObject = new JSONObject(statusReason);
            if (msgObject.getString("error").equalsIgnoreCase("access_denied")) {
                final Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                onDismiss(false);
            }
        }
    }

    /**
     * Successful responses need no handling on this screen.
     */
    @Override
    public void onSuccess(int requestId, JSONObject result, String
            tag) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale before any resources are read, so every
        // string here follows the app's language choice.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    /**
     * Handles the no-network dialog's confirm. The restart broadcast goes out first, the dialog
     * field is cleared, the alarm sound stops only when phone alarm audio is enabled, and then the
     * screen finishes.
     */
    @Override
    protected void onDialogOkClicked(DialogType dialogType) {
        super.onDialogOkClicked(dialogType);

        LogFacade.logWithContext(MissedCheckinActivity.this, "MissedCheckinActivity ::  no network dialog: cancel clicked : Finish activity");
        sendRestartCheckinBroadcast();
        noNetworkDialog = null;

        // Stop the alarm sound if phone alarm audio is enabled
        AppSettings appSettings = AppSettings.getInstance();
        boolean isPhoneEnable = appSettings.isPhoneAlarmAudioEnabled();

        if (isPhoneEnable) {
            SoundManager.stopSound();
        }
        finish();
    }

    /**
     * The doCleanup flag is passed to the superclass but ignored here; both values clean up and
     * finish.
     */
    @Override
    public void onDismiss(boolean doCleanup) {
        super.onDismiss(doCleanup);

        LogFacade.logWithContext(this, "MissedCheckinActivity :: doCleanup");
        cleanup();
        finish();
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();
        finish();
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        LogFacade.logWithContext(this, "MissedCheckinActivity :: onNetworkDisconnected");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missed_checkin);

        LogFacade.logWithContext(MissedCheckinActivity.this, "MissedCheckinActivity :: onCreate");
        // Logs the analytics event once per creation, so a recreated activity reports the alert
        // again.
        logAnalyticsEvent("missed_checkin_alert", "Missed checkin alert triggered");
        setActiveInstance(this);

        // create location receiver to handle location services event
        locationReceiver = getLocationReceiver();
        // Registered here and unregistered in cleanup; the field must stay non-null until then so
        // the unregister pairs with this call.
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Both receivers are registered before the views are wired, so a note broadcast that
        // arrives during setup already finishes the screen.
        registerNoteReceiver();
        setupViews();
        applyTypefaces();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogFacade.logWithContext(this, "MissedCheckinActivity :: onDestroy");
        // Cleared before cleanup so that nothing reaching the static accessor gets an instance
        // that is being torn down.
        setActiveInstance(null);
        cleanup();
    }
}
