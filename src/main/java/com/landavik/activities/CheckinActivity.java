/*
 * Lets the user send a check-in built from a spinner quick note and/or free text capped at
 * MAX_NOTE_LENGTH, handing it to ConnectRequestManager. Results arrive through onSuccess or
 * onError. Success broadcasts "IF_CHECKIN" with the cancel extra false and finishes. The Cancel
 * button sends the same broadcast with true. cancelRequested, set when the progress dialog is
 * cancelled, makes both result callbacks drop late answers, and every Send resets it. A local
 * "ACTION_WEAR_CHECK_NOTE" broadcast finishes the screen from outside. A location-provider
 * receiver lives from onCreate until cleanup. Losing the network disables Send and cancels any
 * request in progress.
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

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AndroidUtility;
import app.alert.LocationReceiver;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.countdown.ConnectRequestManager;
import app.logging.LogFiles;

public class CheckinActivity extends LonerActivity implements View.OnClickListener{

        /**
         * Set in onCreate and cleared in onDestroy; getInstance returns null when no check-in
         * screen exists.
         */
        private static CheckinActivity instance;
        private Spinner noteSpinner;
        private Button cancelButton, sendButton;
        /**
         * Registered with LocalBroadcastManager in registerCheckinReceiver and unregistered in
         * onDestroy.
         */
        private BroadcastReceiver checkinReceiver;

        private LocationReceiver locationStateReceiver;
        private Dialog errorDialog = null;
        private LonerLocationService locationService;
        /**
         * True after onProgressCancelled, making onSuccess and onError return early; each Send
         * click sets it back to false.
         */
        private boolean cancelRequested = false;
        private RelativeLayout checkinLayout;

        private void setupViews() {
            findViewById(R.id.btnStop).setVisibility(View.GONE);

            noteSpinner = findViewById(R.id.spinQuickNoteFull);
            checkinLayout= findViewById(R.id.parentCheckInRelId);

            cancelButton = findViewById(R.id.btnCancelCheckin);
            sendButton = findViewById(R.id.btnSendCheckin);

            // Spinner position 0 is handled separately in sendCheckin from every other entry.
            String[] barrowList = getResources().getStringArray(R.array.barrows_list);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_layout, R.id.title, barrowList);
            noteSpinner.setAdapter(spinnerArrayAdapter);

            cancelButton.setOnClickListener(this);
            sendButton.setOnClickListener(this);
            findViewById(R.id.customTextEdt).clearFocus();
            applyTypefaces();

            configureSoftInput();

            // Tapping the background hides the soft keyboard again.
            checkinLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					configureSoftInput();
					
				}
			  });
            
        }

        private void registerCheckinReceiver()
        {

            // Any "ACTION_WEAR_CHECK_NOTE" local broadcast clears all notifications and closes
            // this screen.
            checkinReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent checkinNoteIntent) {
					LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: check in note completed and finish activity");

					ActivityLauncher.cancelAllNotifications();
                    finish();

                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_WEAR_CHECK_NOTE");
            LocalBroadcastManager.getInstance(this).registerReceiver(checkinReceiver, intentFilter);
        }

        /**
         * Uses the trimmed note and picks one of four cases. Position 0 with an empty note sends
         * the check-in-required text plus an alarm acknowledgement. Position 0 with a note sends
         * just the note. Another position with a note sends the spinner text, a newline and the
         * note, e.g. "Safe\nAll good". Another position alone sends only the spinner text. Only
         * the two note cases push a location first.
         */
        private void sendCheckin() {
            int position = noteSpinner.getSelectedItemPosition();
            String note = ((EditText)findViewById(R.id.customTextEdt)).getText().toString();
            
            if ((position == 0) && (note.trim().length() == 0)) {
                LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: Check-in clicked : Sending alarm ack");
                ConnectRequestManager.sendTextMessage(this,this, String.valueOf(getText(R.string.msg_check_in_require)));
                ConnectRequestManager.sendAlarmAcknowledgedWithNote(this, this);

            } else if ((position == 0) && (note.trim().length() != 0)) {
                sendNote(note.trim().toString());
            }
            else if ((position != 0) && (note.trim().length()!= 0)) {
                sendNote(noteSpinner.getSelectedItem().toString()+"\n"+note.trim().toString());
                
            }else {
                LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: Check-in clicked : Sending note");
				ConnectRequestManager.sendCheckInMessage(this, this, noteSpinner.getSelectedItem().toString());
            }
        }


        private void sendNote(String checkinNote)
        {
            // The location push happens only when a service was bound in onCreate; otherwise only
            // the message goes out.
            if(locationService != null){
                    locationService.sendBestLocationToServer();
            }
			
			LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: Check-in clicked : Sending note");
            ConnectRequestManager.sendCheckInMessage(this,this,checkinNote);
        }

        public static void setInstance(CheckinActivity activity)
        {
            instance = activity;
        }
		
         public static CheckinActivity getInstance()
         {
              return instance;
         }

        private void applyTypefaces(){
            ((Button)findViewById(R.id.btnCancelCheckin)).setTypeface(getRegularFont());
            ((Button)findViewById(R.id.btnSendCheckin)).setTypeface(getRegularFont());
            ((EditText)findViewById(R.id.customTextEdt)).setTypeface(getRegularFont());
        }

        /**
         * Listeners of "IF_CHECKIN" must read the extra under exactly this key; true here marks a
         * user cancel.
         */
        private void broadcastCancelled() {
            Intent finishBroadCastIntent = new Intent("IF_CHECKIN");
            finishBroadCastIntent.putExtra("CHECKIN_CANECLED", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(finishBroadCastIntent);
        }
		
		/**
		 * Same broadcast as broadcastCancelled with false, meaning the check-in went through.
		 */
		private void broadcastCheckinResult() {
            Intent finishBroadCastIntent = new Intent("IF_CHECKIN");
            finishBroadCastIntent.putExtra("CHECKIN_CANECLED", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(finishBroadCastIntent);
        }

        /**
         * Runs from both onDismiss and onDestroy. Nulling locationStateReceiver after
         * unregistering makes the second call skip unregisterReceiver, which would throw for a
         * receiver no longer registered.
         */
        private void cleanup() {
        	LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: cleanup");
            if (locationStateReceiver != null) {
                unregisterReceiver(locationStateReceiver);
                locationStateReceiver = null;
            }

            if (errorDialog != null) {
                errorDialog = null;
            }

            if (locationService != null) {
                locationService = null;
            }
        }

        private void configureSoftInput()
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        @Override
        public void onNetworkResumed() {
            super.onNetworkResumed();
            // Reverses onNetworkDisconnected, which disables Send while offline.
            sendButton.setEnabled(true);

        }

        @Override
        public void onError(int taskId, String data, String errorCode, String errorDescription) throws JSONException
        {
            super.onError(taskId, data, errorCode, errorDescription);

            LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: onError :: errorCode = "+errorCode+", Param = "+errorDescription+", ErrorMsg = "+data);

			// data must be a JSON object with an "error" key, except the plain-text "SSL ERROR",
			// which stands in as its own "error" value; anything else throws a JSONException to the
			// caller before the cancel check below.
			JSONObject errorJSONObject = data.equalsIgnoreCase("SSL ERROR")
					? new JSONObject().put("error", data) : new JSONObject(data);

			if (cancelRequested)
            {
				LogFiles.debugLog("Loner","CheckinActivity ::  onError : after cancel request");
	            return;
            }
			
			
			// An "access_denied" error broadcasts "ACTION UNAUTHORIZED ACCESS" and closes the
			// screen through onDismiss instead of showing a dialog.
			if(errorJSONObject.getString("error").equalsIgnoreCase("access_denied"))
			{
				Intent intent = new Intent("ACTION UNAUTHORIZED ACCESS");
				LocalBroadcastManager.getInstance(CheckinActivity.this).sendBroadcast(intent);
				onDismiss(false);
			}
			else if (!isFinishing())
            {
                // The dialog built in onCreate is reused, so its title and subject are set anew
                // before each show. For example, data {"error":"invalid_request"} picks the second
                // subject.
                setDialogTitle(getString(R.string.error));

                // The "SSL ERROR" check compares the raw data string, which the parse above wraps
                // rather than parses.
                if(data.equalsIgnoreCase("SSL ERROR"))
                {
                    setDialogSubject(AndroidUtility.getStringResource(R.string.ssl_error,this));
                }
                else if(errorJSONObject.getString("error").equalsIgnoreCase("invalid_request"))
                {
                	setDialogSubject(AndroidUtility.getStringResource(R.string.sending_location_after_check_in,this));
        		}

                else
                {
                    setDialogSubject(AndroidUtility.getStringResource(R.string.checkin_network_error,this));
                }

			errorDialog.show();
			}
        }
        
        @Override
    	protected void attachBaseContext(Context newBase)
    	{
    		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    	}



		@Override
		protected void onDialogOkClicked(BaseActivity.DialogType dialogType)
		{
			super.onDialogOkClicked(dialogType);
			
		}

          
        @Override
        public void onDismiss(boolean shouldEnd)
        {
                // Tears down receivers, clears notifications, cancels any outstanding request and
                // closes the screen, so no result is handled afterwards.
                super.onDismiss(shouldEnd);
                cleanup();
                ActivityLauncher.cancelAllNotifications();
                ConnectRequestManager.cancelRequest(this);
                finish();
        }

        @Override
        protected void onProgressCancelled()
        {
                super.onProgressCancelled();
                // The flag is set before cancelRequest so a result that still arrives is dropped
                // by onSuccess or onError.
                cancelRequested = true;
                ConnectRequestManager.cancelRequest(this);
                LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity::  onProgressDialogCancelClicked : sendCheckIn cancel request");
        }

       @Override
        public void onActivityClosed()
        {
                super.onActivityClosed();
                finish();
        }

        /**
         * Going offline disables Send, and a request in progress is cancelled exactly as a user
         * cancel would be, then its progress dialog is removed.
         */
        @Override
        public void onNetworkDisconnected() {
                super.onNetworkDisconnected();

                configureSoftInput();
                sendButton.setEnabled(false);

                if(isProgressShowing())
                {
                        onProgressCancelled();
                        dismissProgress();
                }
        }

		@Override
        public void onClick(View v)
        {
			// The two button checks are independent, and cancelAllNotifications below runs for
			// every click routed here.
			if(v==sendButton)
			{
				logAnalyticsEvent("send_message_completed", "Checkin message sent successfully by user");
				
				sendCheckin();
				
				// Reset after sending so an earlier cancel does not suppress this new request's
				// result.
				cancelRequested = false;
			}
			
			
			if(v==cancelButton)
			{
                broadcastCancelled();
				LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: cancel clicked :Returning to monitoring");
				logAnalyticsEvent("send_message_cancelled", "Checkin message cancelled by user");
				
				// Leaves with a fade, skipping any server call; listeners learn of it only through
				// the broadcast.
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			
			ActivityLauncher.cancelAllNotifications();
		   
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
    		super.onCreate(savedInstanceState);

			setContentView(R.layout.checkin_screen);
			LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: onCreate");
			setInstance(this);
            // Released in cleanup, which also nulls it so it is unregistered at most once.
            locationStateReceiver = getLocationReceiver();
			registerReceiver(locationStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
            registerCheckinReceiver();


			if (errorDialog == null)
			{
				// Built once with the generic network-error text; onError overwrites title and
				// subject before showing it.
				errorDialog = createAlertDialog(getClass().getName(), BaseActivity.DialogType.LMServiceCompletionDialog, AndroidUtility.getStringResource(R.string.error, this.getApplicationContext()), AndroidUtility.getStringResource(R.string.checkin_network_error, this.getApplicationContext()), AndroidUtility.getStringResource(R.string.okay, this.getApplicationContext()), null, false, false);
			}

			setupViews();

			// locationService stays null when no binder is available, in which case sendNote and
			// onSuccess skip the location push.
			if (LonerApplication.getBoundServiceBinder() != null) {
				LonerLocationService.LocalBinder locationBinder = (LonerLocationService.LocalBinder) LonerApplication.getBoundServiceBinder();
				locationService = locationBinder.getService();
			}
			
			((EditText)findViewById(R.id.customTextEdt)).addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String str ;
					
					
					// When the note is longer than MAX_NOTE_LENGTH, substring(0, MAX_NOTE_LENGTH)
					// keeps characters 0 to 79: the first 80 remain, e.g. 81
					// characters become 80. setText fires this watcher again on the shorter text.
					if(((EditText)findViewById(R.id.customTextEdt)).getText().toString().length()>AlertConstants.MAX_NOTE_LENGTH) {
						str = ((EditText)findViewById(R.id.customTextEdt)).getText().toString().substring(0, AlertConstants.MAX_NOTE_LENGTH);	
						((EditText)findViewById(R.id.customTextEdt)).setText(str+"");
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		}
    	
        
        @Override
        protected void onDestroy()
        {
                super.onDestroy();
				LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: onDestroy");
                // Teardown order: local receiver, then cleanup, then clearing the static instance,
                // and finally cancelling any request still showing progress.
                LocalBroadcastManager.getInstance(CheckinActivity.this).unregisterReceiver(checkinReceiver);

                 cleanup();
                 setInstance(null);
				
				 if(isProgressShowing())
				 {
						onProgressCancelled();
						dismissProgress();
				 }

        }

        @Override
        protected void onStart()
        {
                super.onStart();

        }

        /**
         * Task id 5 additionally pushes the best location when a service is bound. Every
         * non-cancelled success then broadcasts the result and closes with a fade.
         */
        @Override
        public void onSuccess(int taskId, JSONObject jsonObject, String id)
        {
                super.onSuccess(taskId, jsonObject, id);
				LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: onSuccess : staskId"+taskId);

				if (cancelRequested)
                {
					LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: onSuccess : after cancel request");
                    return;
                }

                if (taskId == 5 && locationService != null)
                {
                    AndroidUtility.placeholder(AndroidUtility.getStringResource(R.string.sending_location_after_check_in, this));
                    locationService.sendBestLocationToServer();
                }
                broadcastCheckinResult();
				
				LogFacade.logWithContext(CheckinActivity.this,"CheckinActivity:: :: Returning to monitoring");
				
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    
        
    /**
     * Left empty so the back key does not close the screen; it closes through the buttons, request
     * results, the finishing broadcast or onActivityClosed.
     */
    @Override
	public void onBackPressed() {
	}

}
