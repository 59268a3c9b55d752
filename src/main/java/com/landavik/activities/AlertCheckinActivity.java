/*
 * Shows the check-in screen after an alert, sends the user's note, and then tells monitoring
 * whether to restart. onCreate wires up the views, a receiver for location-provider changes, a
 * local receiver for a wear check-note, and the bound location service. The send button goes
 * through submitCheckin to ConnectRequestManager, and its replies come back through onSuccess or
 * onError. mCancelSelected is set when the progress dialog is cancelled or the network drops, and
 * it makes both callbacks return early. The static instance is set in onCreate and cleared in
 * onDestroy, and cleanupReceivers releases the receiver and service references from onDismiss and
 * onDestroy.
 */
package com.landavik.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.location.LonerLocationService;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.LonerApplication;

import app.alert.AlertType;
import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LocationReceiver;
import app.alert.LogFacade;
import app.countdown.ConnectRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user sends a check-in note after an alert.
 */
public class AlertCheckinActivity extends LonerActivity implements View.OnClickListener {

    private final static String TAG = "AlertCheckinActivity";
    /**
     * Static handle for getInstance: onCreate sets it and onDestroy sets it back to null, so
     * callers must handle null.
     */
    private static AlertCheckinActivity checkinActivity = null;
    private Spinner quickCheckinNote;
    private Button sendCheckIn;
    private Button cancelButton;
    /**
     * Taken from LonerApplication's binder in onCreate; it stays null when there is no binder and
     * is cleared by cleanupReceivers.
     */
    private LonerLocationService locationService;
    private Dialog dialog = null;
    /**
     * Starts as NONE, but onCreate replaces it with the "CHECINFOR" extra, which is null when the
     * launching intent lacks that extra.
     */
    private AlertType alertType = AlertType.NONE;
    /**
     * Kept in a field so the receiver can unregister itself from inside onReceive, and so
     * onDestroy can unregister it too.
     */
    private BroadcastReceiver checkNoteReceiver;
    /**
     * Registered in onCreate for provider changes and set to null after cleanup, so it is
     * unregistered at most once.
     */
    private LocationReceiver locationReceiver = null;
    /**
     * True after the progress dialog is cancelled or the network drops; onSuccess and onError then
     * return without acting, and a send click clears it again.
     */
    private boolean mCancelSelected = false;


    /**
     * Broadcasts intent that sends if alarm or check-in was triggered. It also sends if location monitoring should start or not
     */
    private void broadcastCheckinInfo() {
        // NONE only prints a marker; the broadcast is still sent, with no restart extra, because
        // the switch has no NONE case.
        if (alertType == AlertType.NONE) {
            System.out.println("[ERROR]");
        }

        Intent checkinIntent = new Intent("IF_CHECKIN_INFO");
        // getSerializableExtra yields null when the extra is missing, and switching on a null enum
        // throws NullPointerException, so a null type skips the switch and the intent goes out
        // bare.
        if (alertType != null) {
            switch (alertType) {
                case EMERGENCY_ALERT:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
                    break;
                case SILENT_ALERT:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
                    break;
                case MISSED_CHECKIN:
                    // On cancel, only a missed check-in asks monitoring to restart; the three
                    // alert kinds send false.
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
                    break;
                case FALL_NO_MOTION_ALERT:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", false);
                    break;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(checkinIntent); //send broadcast encapsulated with a triggered value

    }//end broadcastCheckinInfo

    /**
     * Broadcasts intent that sends if alarm or check-in was triggered. It also sends if location monitoring should start or not
     */
    private void broadcastCheckinInfoRestart() {
        if (alertType == AlertType.NONE) {
            System.out.println("[ERROR]");
        }

        Intent checkinIntent = new Intent("IF_CHECKIN_INFO");
        if (alertType != null) {
            // Unlike the cancel path, every handled alert kind asks for a restart here; NONE and
            // null still send no extra.
            switch (alertType) {
                case EMERGENCY_ALERT:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
                    break;
                case SILENT_ALERT:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
                    break;
                case MISSED_CHECKIN:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
                    break;
                case FALL_NO_MOTION_ALERT:
                    checkinIntent.putExtra("ALERT_CHECKIN_SHOULD_RESTART", true);
                    break;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(checkinIntent); //send broadcast encapsulated with a triggered value

    }//end broadcastCheckinInfoRestart

    /**
     * Closes this screen when a local "ACTION_WEAR_CHECK_NOTE" broadcast arrives, after clearing
     * all notifications.
     */
    private void registerCheckNoteReceiver() {
        checkNoteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogFacade.logWithContext(AlertCheckinActivity.this, "CheckinActivity:: check in note completed and finish activity");
                ActivityLauncher.cancelAllNotifications();
                // The receiver unregisters itself before finishing, so a second broadcast cannot
                // run finish again.
                LocalBroadcastManager.getInstance(AlertCheckinActivity.this).unregisterReceiver(checkNoteReceiver);
                AlertCheckinActivity.this.finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WEAR_CHECK_NOTE");
        LocalBroadcastManager.getInstance(this).registerReceiver(checkNoteReceiver, filter);

    }

    /**
     * Chooses one of four sends from the spinner position and the trimmed custom text; position 0
     * counts as no quick note chosen.
     */
    private void submitCheckin() {
        int position = quickCheckinNote.getSelectedItemPosition();
        EditText customTextEdt = findViewById(R.id.customTextEdt);
        String customtext = customTextEdt.getText().toString();

        // With no quick note chosen and no text typed, the alarm is acknowledged instead of a note
        // being sent.
        if (position == 0 && customtext.trim().length() == 0) {
            LogFacade.logWithContext(this, "AlertCheckinActivity :: cancel clicked returning to monitoring");
            ConnectRequestManager.sendAlarmAcknowledgedWithNote(this, this);
        } else if (position == 0 && customtext.trim().length() != 0) {

            submitCheckinNote(customtext.trim().toString());
        } else if (position != 0 && customtext.trim().length() != 0) {

            // Example: selected item "A" and typed text "  late  " send "A\nlate", which is the
            // quick note followed by the trimmed text on its own line.
            submitCheckinNote(quickCheckinNote.getSelectedItem().toString() + "\n" + customtext.trim().toString());
        } else {
            LogFacade.logWithContext(this, "AlertCheckinActivity ::Check-in clicked : Sending note");
            // A quick note on its own goes straight to ConnectRequestManager, without the location
            // push that submitCheckinNote makes first.
            ConnectRequestManager.sendCheckInMessage(this, this, quickCheckinNote.getSelectedItem().toString());

        }
    }

    /**
     * Pushes the best known location first when the service reference exists, then sends the note
     * through ConnectRequestManager.
     */
    private void submitCheckinNote(String note) {
        if (locationService != null)
            locationService.sendBestLocationToServer();

        LogFacade.logWithContext(this, "AlertCheckinActivity ::Check-in clicked : Sending note");
        ConnectRequestManager.sendCheckInMessage(this, this, note);
    }


    /**
     * This method sets the instance of this activity
     *
     * @param alertActivity the current instance, or null to clear it
     */

    public static void setInstance(AlertCheckinActivity alertActivity) {
        checkinActivity = alertActivity;
    }

    /**
     * Applies the regular font to the buttons and the note field.
     */
    private void applyTypeface() {
        ((Button) findViewById(R.id.btnCancelCheckin)).setTypeface(getRegularFont());
        ((Button) findViewById(R.id.btnSendCheckin)).setTypeface(getRegularFont());
        ((EditText) findViewById(R.id.customTextEdt)).setTypeface(getRegularFont());
    }


    /**
     * Each reference is set to null once handled, so a second call skips every branch; onDestroy
     * makes such a call after onDismiss has already run this.
     */
    private void cleanupReceivers() {

        if (locationReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the catch logs it, and finally clears the field either way.
                unregisterReceiver(locationReceiver);

            } catch (Exception e) {
                LogFacade.logWithContext(this, TAG + " :: cleanup : sendCheckIn clean up ----->" + e);

            } finally {

                locationReceiver = null;
            }
        }

        if (dialog != null) {

            dialog = null;
        }

        // Only drops this screen's reference; nothing here unbinds or stops the service.
        if (locationService != null) {

            locationService = null;
        }
    }//end cleanupReceivers


    /**
     * This returns the current AlertCheckinActivity instance
     *
     * @return AlertCheckinActivity
     */
    public static AlertCheckinActivity getInstance() {
        return checkinActivity;
    }

    /**
     * Keeps the soft keyboard hidden.
     */
    private void configureSoftInput() {
        // ALWAYS_HIDDEN keeps the keyboard from opening by itself when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private RelativeLayout parentLayout;

    /**
     * Must run after setContentView, because every lookup here reads the inflated
     * alert_checkin_screen layout.
     */
    private void initViews() {

        findViewById(R.id.btnStop).setVisibility(View.GONE);
        quickCheckinNote = findViewById(R.id.spinQuickNoteFull);
        parentLayout = findViewById(R.id.parentCheckInRelId);
        cancelButton = findViewById(R.id.btnCancelCheckin);
        sendCheckIn = findViewById(R.id.btnSendCheckin);
        String[] checkList = getResources().getStringArray(R.array.alert_checkin_list);
        // Each array entry is shown through the title view of spinner_item_layout; entry 0 is the
        // one submitCheckin treats as no quick note.
        ArrayAdapter<String> checkinAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_layout, R.id.title, checkList);
        quickCheckinNote.setAdapter(checkinAdapter);


        cancelButton.setOnClickListener(this);
        sendCheckIn.setOnClickListener(this);
        // clearFocus, together with the hidden soft-input mode set below, keeps the note field
        // from opening the keyboard at start.
        findViewById(R.id.customTextEdt).clearFocus();


        applyTypeface();
        configureSoftInput();

        // Taps on the background reapply the hidden mode.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configureSoftInput();
            }
        });

    }


    @Override
    public void onNetworkResumed() {
        super.onNetworkResumed();
        // Turns sending back on after onNetworkDisconnected turned it off.
        sendCheckIn.setEnabled(true);
    }

    /**
     * error is read as a JSON body with an "error" key. Other text makes the constructor throw
     * JSONException, and a body without that key makes getString throw; both leave this method
     * through its throws clause.
     */
    @Override
    public void onError(int taskId, String error, String errorCode, String errorDescription) throws JSONException {
        super.onError(taskId, error, errorCode, errorDescription);
        LogFacade.logWithContext(this, TAG + " :: onError :: errorCode = " + errorCode + ", Param = " + errorDescription + ", ErrorMsg = " + error);
        // error is a JSON error body, except the plain-text "SSL ERROR", which stands in as its
        // own "error" value so that the SSL branch below is reached.
        JSONObject jObj = error.equalsIgnoreCase("SSL ERROR")
                ? new JSONObject().put("error", error) : new JSONObject(error);
        // Replies that arrive after a cancel are ignored; by this point the body above has already
        // been parsed.
        if (mCancelSelected) {
            LogFacade.logWithContext(this, TAG + " :: onError : after cancel request");
            return;
        }

        // An "access_denied" error broadcasts "ACTION UNAUTHORIZED ACCESS" locally and closes the
        // screen through onDismiss, without showing a dialog.
        if (jObj.getString("error").equalsIgnoreCase("access_denied")) {
            Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            onDismiss(false);
        } else {
            // The dialog is skipped while finishing, because showing a dialog on a window that is
            // going away can raise WindowManager.BadTokenException.
            if (!this.isFinishing()) {
                if (error.equalsIgnoreCase("SSL ERROR")) {
                    setDialogSubject(AndroidUtility.getStringResource(R.string.ssl_error, this));
                } else {
                    jObj.getString("error");
                    // "invalid_request" maps to the invalid-characters message; any other error
                    // code gets the generic network error text.
                    if (jObj.getString("error").equalsIgnoreCase("invalid_request"))
                        setDialogSubject(AndroidUtility.getStringResource(R.string.invalid_characters_entered, this));
                    else {
                        setDialogSubject(AndroidUtility.getStringResource(R.string.checkin_network_error, this));
                    }
                }
                // Reuses the single dialog built in onCreate; only its subject is changed above.
                dialog.show();
            }
        }

    }



    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper.applySavedLocale before anything else uses
        // it, so resources load through the returned context.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    protected void onDialogOkClicked(BaseActivity.DialogType dialogType) {
        super.onDialogOkClicked(dialogType);

    }

    @Override
    public void onDismiss(boolean isOnError) {
        // Tears the screen down: releases receivers and references, clears notifications, cancels
        // the pending request, then finishes.
        super.onDismiss(isOnError);
        cleanupReceivers();
        ActivityLauncher.cancelAllNotifications();
        ConnectRequestManager.cancelRequest(this);
        finish();
    }

    @Override
    protected void onProgressCancelled() {
        super.onProgressCancelled();
        // Set before cancelRequest, so a reply already on its way is dropped by onSuccess or
        // onError.
        mCancelSelected = true;
        ConnectRequestManager.cancelRequest(this);
        LogFacade.logWithContext(this, TAG + " ::  onProgressDialogCancelClicked : sendCheckIn cancel request");

    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();
        finish();
        return;
    }    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        // Sending stays off until onNetworkResumed.
        sendCheckIn.setEnabled(false);

        configureSoftInput();
        // A request in progress is treated as cancelled, so its late reply is ignored, and the
        // progress dialog is closed.
        if (isProgressShowing()) {

            onProgressCancelled();
            dismissProgress();
            return;
        }

    }

    @Override
    public void onClick(View v) {
        if (v == sendCheckIn) {
            logAnalyticsEvent("alert_checkin_completed", "Alert checkin done by user");
            submitCheckin();
            // Cleared after submitCheckin, so a cancel from an earlier attempt does not silence
            // replies to this new request.
            mCancelSelected = false;
        }

        if (v == cancelButton) {
            // Cancel sends broadcastCheckinInfo, where only a missed check-in asks to restart,
            // then leaves with a fade.
            broadcastCheckinInfo();
            LogFacade.logWithContext(this, TAG + " :: cancel clicked returning to monitoring");
            logAnalyticsEvent("alert_checkin_cancelled", "Alert checkin screen cancelled");
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // Runs for either button, since they are the only views that use this listener.
        ActivityLauncher.cancelAllNotifications();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews and the customTextEdt lookups, which read this layout.
        setContentView(R.layout.alert_checkin_screen);
        setInstance(this);
        LogFacade.logWithContext(this, TAG + " ::onCreate");
        logAnalyticsEvent("alert_checkin_screen", "Alert checkin screen displayed");

        // getLocationReceiver is inherited; its receiver is registered on the context for location
        // provider changes and released in cleanupReceivers.
        locationReceiver = getLocationReceiver();
        registerReceiver(locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        registerCheckNoteReceiver();


        // The AlertType read here sets the restart flags of both broadcast methods; a missing
        // extra leaves alertType null.
        alertType = (AlertType) getIntent().getSerializableExtra("CHECINFOR");
        // One dialog is built up front with the generic network error text, and onError only swaps
        // its subject.
        if (dialog == null) {
            dialog = createAlertDialog(this.getClass().getName(), BaseActivity.DialogType.LMServiceCompletionDialog, AndroidUtility.getStringResource(R.string.error, getApplicationContext()),
                    AndroidUtility.getStringResource(R.string.checkin_network_error, getApplicationContext()), AndroidUtility.getStringResource(R.string.okay, getApplicationContext()), null, false, false);
        }

        // A null binder leaves locationService null, and submitCheckinNote and onSuccess check for
        // that.
        LonerLocationService.LocalBinder binder = (LonerLocationService.LocalBinder) LonerApplication.getBoundServiceBinder();
        if (binder != null) {
            locationService = binder.getService();
        }

        initViews();

        final EditText edittext = findViewById(R.id.customTextEdt);
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // cut the note back when it gets longer than allowed
                if (((EditText) findViewById(R.id.customTextEdt)).getText().toString().length() > AlertConstants.MAX_NOTE_LENGTH) {
                    // Text longer than MAX_NOTE_LENGTH is cut to its first MAX_NOTE_LENGTH
                    // characters. setText fires this callback again, but the shorter text ends the
                    // loop. For example, with a limit of 10, pasting 13 characters keeps the first
                    // 10.
                    String input = ((EditText) findViewById(R.id.customTextEdt)).getText().toString();
                    String value = input.substring(0, AlertConstants.MAX_NOTE_LENGTH);
                    ((EditText) findViewById(R.id.customTextEdt)).setText("" + value);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogFacade.logWithContext(this, TAG + " :: onDestroy");
        // Clears the static handle so getInstance stops returning a destroyed screen.
        setInstance(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkNoteReceiver);
        cleanupReceivers();

    }


    /**
     * Not calling super keeps the activity open; the user leaves through Cancel or Send, or
     * through the error and broadcast paths.
     */
    @Override
    public void onBackPressed() {
        // back is disabled on this screen
    }

    @Override
    public void onSuccess(int taskId, JSONObject jObj, String title) {
        super.onSuccess(taskId, jObj, title);
        LogFacade.logWithContext(this, TAG + " ::onSuccess : staskId: " + taskId);
        if (mCancelSelected) {
            LogFacade.logWithContext(this, TAG + " :: onSuccess : after cancel request");
            return;
        }
        // Only task id 5 also pushes the best location; other task ids go straight to the
        // broadcast.
        if (taskId == 5) {

            if (locationService != null) {
                AndroidUtility.placeholder(String.valueOf(getText(R.string.sending_location_after_check_in)));
                locationService.sendBestLocationToServer();
            }
        }

        // Every handled alert kind asks monitoring to restart after a successful send, and then
        // the screen fades out.
        broadcastCheckinInfoRestart();
        LogFacade.logWithContext(this, TAG + " :: onSuccess : Returning to monitoring");
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }
}
