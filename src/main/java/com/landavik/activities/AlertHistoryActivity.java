/*
 * Reads the stored alert file, keeps the alert records that are less than seven whole days old,
 * and lists them newest-first with a translated operation label, date, 24-hour time and a green or
 * red colour. onCreate reads the file text, binds the shared alertList to an AlertAdapter, then
 * starts LoadAlertsTask, which scans brace-delimited JSON records off the main thread into
 * recentAlerts. The task's onPostExecute moves those records into alertList and refreshes the
 * adapter. While a MonitoringActivity instance exists, a Handler copies its countdown text once a
 * second; otherwise the monitoring strip is hidden. A local close broadcast ends the screen, and a
 * network receiver registered from onResume to onPause drives the overlay.
 */
package com.landavik.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.NetworkChangeReceiver;

import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.TimerConfig;
import app.prefs.AppSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android device specific activity for displaying Alert history
 */

public class AlertHistoryActivity extends ListActivity implements NetworkChangeReceiver.NetworkListener, NetworkStateOverlay.NetworkOverlayListener
{
	/**
	 * Static handle set in onCreate and cleared in onDestroy; other screens reach this activity
	 * through getInstance, and it is null when no instance is alive.
	 */
	private static AlertHistoryActivity activeInstance = null;
	/**
	 * Holds the raw JSON text of each recent record in file order; it is filled by the background
	 * task and copied into alertList when the task finishes.
	 */
	public List<String> recentAlerts =  new ArrayList<String>();
	/**
	 * Static, so it outlives the activity instance; onCreate clears it before binding the adapter
	 * so records from an earlier instance are not listed again.
	 */
	static List<String> alertList = new ArrayList<String>();
	private AlertAdapter adapter;
	private NetworkStateOverlay networkOverlay;
	private NetworkChangeReceiver networkReceiver;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the saved locale so every string lookup on this screen uses
		// the chosen language.
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Restarting the activity runs onCreate again, which rereads the file and rebuilds the
		// list under the new configuration.
		recreate();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_history);
		setInstance(this);
		LogFacade.logWithContext(this, "AlertHistoryActivity::  onCreate");
		context = getApplicationContext();
		initViews();
		alertList.clear();
		// The file is read here on the main thread; only the splitting, parsing and date filtering
		// happen in the background task.
		String alertFileData = AndroidUtility.readAlertFile(this);
		adapter = new AlertAdapter(this, alertList);
		setListAdapter(adapter);
		registerCloseReceiver();
		// The thread-pool executor lets this load run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		new LoadAlertsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,alertFileData);
		if(MonitoringActivity.getInstance() != null)
		{
			LogFacade.logWithContext(this, "AlertHistoryActivity:: OnCreate :: Monitoring is ON");
			startTimerUpdates();
		}
		else
		{
			LogFacade.logWithContext(this, "AlertHistoryActivity:: OnCreate :: Monitoring is OFF");
			findViewById(R.id.monitoringRef).setVisibility(View.GONE);
		}
		// The receiver is created here but registered only in onResume and unregistered in
		// onPause.
		networkReceiver = new NetworkChangeReceiver(this);
		View view = findViewById(R.id.networkOverlay);
		networkOverlay = new NetworkStateOverlay(this, view, this);
		// The parent starts non-clickable; the network callbacks switch this on while disconnected
		// and off again when the connection resumes.
		findViewById(R.id.parentLayoutId).setClickable(false);
    }
	
	/**
	 * Matches the stored operation key against fixed names, ignoring case, and returns the
	 * localized label; for example "LOGON" yields the logon string. Any key not listed, including
	 * the empty key, yields not_specified.
	 */
	private String translateOperation(String operation){
		String retValue = null;
		if(operation.equalsIgnoreCase("logoff")){
			retValue = AndroidUtility.getStringResource(R.string.logoff,this);
		}else if(operation.equalsIgnoreCase("location")){
			retValue = AndroidUtility.getStringResource(R.string.location,this);
		}else if(operation.equalsIgnoreCase("message")){
			retValue = AndroidUtility.getStringResource(R.string.message,this);
		}else if(operation.equalsIgnoreCase("status")){
			retValue = AndroidUtility.getStringResource(R.string.status,this);
		}else if(operation.equalsIgnoreCase("alarm_acknowledged")){
			retValue = AndroidUtility.getStringResource(R.string.alarm_acknowledged,this);
		}else if(operation.equalsIgnoreCase("manual_check_in_pending")){
			retValue = AndroidUtility.getStringResource(R.string.manual_check_in_pending, this);
		}else if(operation.equalsIgnoreCase("pending_fall_detected")){
			retValue = AndroidUtility.getStringResource(R.string.pending_fall_detected,this);
		}else if(operation.equalsIgnoreCase("alert_acknowledged")){
			retValue = AndroidUtility.getStringResource(R.string.alert_acknowledged, this);
		}else if(operation.equalsIgnoreCase("missed_check_in")){
			retValue = AndroidUtility.getStringResource(R.string.missed_check_in_his,this);
		}else if(operation.equalsIgnoreCase("no_motion_occurred")){
			retValue = AndroidUtility.getStringResource(R.string.no_motion_occurred,this);
		}else if(operation.equalsIgnoreCase("no_motion")){
			retValue = AndroidUtility.getStringResource(R.string.no_motion,this);
		}else if( operation.equalsIgnoreCase("fall_detected_alert")){
			retValue = AndroidUtility.getStringResource(R.string.fall_detected_alert,this);
		}else if(operation.equalsIgnoreCase("silent_alert")){
			retValue = AndroidUtility.getStringResource(R.string.silent_alert, this);
		}else if(operation.equalsIgnoreCase("emergency_alert")){
			retValue = AndroidUtility.getStringResource(R.string.emergency_alert_his,this);
		}else if(operation.equalsIgnoreCase("potential_emergency")){
			retValue = AndroidUtility.getStringResource(R.string.potential_emergency,this);
		}else if(operation.equalsIgnoreCase("logon")){
			retValue = AndroidUtility.getStringResource(R.string.logon,this);
		}else{
			retValue = AndroidUtility.getStringResource(R.string.not_specified, this);
		}
		return retValue;
	}

	private void initViews(){
        // Created on the main thread, so the countdown runnable posted to it runs there and may
        // touch views.
        handler = new Handler();
		screenTitleText = findViewById(R.id.nameOftheScreenTxt);
		LinearLayout upperStopBtn = findViewById(R.id.btnStop);
		upperStopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout monitoring_overlay = findViewById(R.id.monitoring_overlay);
		// Tapping the monitoring overlay cancels notifications, closes the settings screen if
		// open, and closes this screen.
		monitoring_overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllScreens();
			}
		});

		TextView message = findViewById(R.id.noHistoryAvaliableIdtxt);
		// Hidden until onPostExecute knows whether any records were loaded.
		message.setVisibility(View.GONE);
		screenTitleText.setText(getResources().getText(R.string.alert_history));
		screenTitleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
		TextView monitoringTv = findViewById(R.id.monitoringText);
		monitoringTv.setTypeface(getSemiboldFont());

		TextView checkinTv = findViewById(R.id.txtCheckin);
		checkinTv.setTypeface(getSemiboldFont());

		TextView timerTv = findViewById(R.id.txtTimer);
		timerTv.setTypeface(getSemiboldFont());

		message.setTypeface(getRegularFont());
	}

	/**
	 * Finishes this screen when any component sends ACTION_CLOSED_ACTIVITY_RECIEVED through the
	 * local broadcast manager; onDestroy unregisters it.
	 */
	private void registerCloseReceiver(){
		closeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{

				finish();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CLOSED_ACTIVITY_RECIEVED");
		LocalBroadcastManager.getInstance(AlertHistoryActivity.this).registerReceiver(closeReceiver, filter);
	}
	
	/**
	 * 
	 * @return current instance of this activity
	 */
	public static AlertHistoryActivity getInstance()
	{
		return activeInstance;
	}

	/**
	 * Set current instance of this activity
	 * 
	 * @param instance	current instance
	 */
	public static void setInstance(AlertHistoryActivity instance)
	{
		activeInstance = instance;
	}
	/**
	 * Check if date is recent
	 * @param alertDate Date for which you have to check if its recent.
	 * @param givenDate date to compare against.
	 * @return false if alertDate is after givenDate, else true.
	 */
	public boolean isRecent(Date alertDate, Date givenDate) {
		// A record is recent when it is not later than givenDate and fewer than seven whole days
		// before it. The millisecond difference is divided as a long, so the fraction is dropped
		// before Math.round sees it. Three days earlier gives 259,200,000 ms, so days is 3 and the
		// result is true. Six days 23 hours earlier still gives 6 and true. Seven days one hour
		// earlier gives 7 and false.
		Calendar alertCal = toCalendar(alertDate);
		Calendar givenCal = toCalendar(givenDate);
			if (alertCal.compareTo(givenCal) > 0) {
				return false;
			}
			long diff = givenCal.getTimeInMillis() - alertCal.getTimeInMillis();
			long days = Math.round(diff / (24 * 60 * 60 * 1000));
			if (days > 6L) {
				return false;
			}
		return true;
	}

	public Calendar toCalendar(Date date) {
		// Uses the device's default time zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Close all open activities
	 */
	void closeAllScreens(){
		ActivityLauncher.cancelAllNotifications();
		// Exceptions from finishing the settings screen are printed so that this screen still
		// finishes.
		if(SettingActivity.getInstance() != null)
			try{
				SettingActivity.getInstance().finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		finish();
	}
	/**
	 * This adapter is responsible for filling data in custom listview row.
	 * it uses custom layout for row.
	 */
	public class AlertAdapter extends ArrayAdapter 
	{
		private final Context context;
		private final List<String> alerts;
		
		public AlertAdapter(Context context, List<String> alertList) 
		{
	      super(context, R.layout.alert_row, alertList);
		  this.context = context;
	      this.alerts = alertList;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			AlertRowHolder alertRowHolder;
			// A recycled row keeps its holder in its tag, so lookups and font setup run only for
			// newly inflated rows.
			if (rowView == null)
			{
		      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      if(inflater != null){
		      	rowView = inflater.inflate(R.layout.alert_row, parent, false);
		      }
		      alertRowHolder = new AlertRowHolder();
		      alertRowHolder.operationText = rowView.findViewById(R.id.txtAlert);
		      alertRowHolder.dateText = rowView.findViewById(R.id.txtDate);
		      alertRowHolder.timeText = rowView.findViewById(R.id.txtTime);
				// Each font call loads a new Typeface from assets, so this setup is kept to the
				// inflation path.
				alertRowHolder.operationText.setTypeface(getSemiboldFont());
				alertRowHolder.dateText.setTypeface(getRegularFont());
				alertRowHolder.timeText.setTypeface(getRegularFont());
		      rowView.setTag(alertRowHolder);
			}
			else
			{
				alertRowHolder = (AlertRowHolder) rowView.getTag();
			}
			// If the row text is not valid JSON, alertObject stays null and the operation label
			// falls back to the empty key, as it does for a record with no operation; both show
			// not_specified.
			JSONObject alertObject = null;
			try {
				alertObject = new JSONObject(alerts.get(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing date or isSuccess key throws JSONException, which skips the remaining
			// setters for this row.
			try {
				alertRowHolder.operationText.setText(translateOperation((alertObject != null ? alertObject.optString("operation") : "")));
				// formatDate keeps only the leading yyyy-MM-dd part, because parse(String) stops
				// after the pattern and ignores the trailing time. For example, "2020-01-02
				// 10:05:00 PM" becomes "2020-01-02".
				alertRowHolder.dateText.setText(formatDate(alertObject.getString("date")));
				String actualDate = alertObject.getString("date");
				String time = formatTime(actualDate);
				alertRowHolder.timeText.setText(time);
				// When isSuccess is true the label is green (#00CC00); otherwise it is red.
				alertRowHolder.operationText.setTextColor((alertObject.getBoolean("isSuccess")) ? Color.parseColor("#00CC00") : Color.RED);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return rowView;
		}
		
	}
	
	/**
	 * 
	 * This holds the references of views in custom row of listview
	 */
	static class AlertRowHolder
	{
		TextView operationText;
		TextView dateText;
		TextView timeText;
	}
	/**
	 * This task is responsible for loading Alerts from file and creating a list
	 * 
	 */
	private class LoadAlertsTask extends AsyncTask<String, Void, String>
	{
		private Context context;
		private ProgressDialog progressDialog;
		
		public LoadAlertsTask(Context ctx)
		{
			context = ctx;
		}

		@Override
		protected String doInBackground(String... contentData)
		{
			// Only the first argument is read, which is the file text passed by onCreate.
			String data = contentData[0];
			StringBuilder sb = new StringBuilder();
			// With null file data nothing is collected, and onPostExecute shows the no-history
			// message.
			if (data != null) {
				int leng = data.length();
				char t = ' ';
				for (int i = 0; i < leng; i++) {
					t = data.charAt(i);
					// A '{' starts copying characters up to and including the next '}', so each
					// record must be a flat object. Text between records is skipped.
					if (t == '{') {
						sb.append("" + t);
						while (t != '}') {
							i++;
							t = data.charAt(i);
							sb.append("" + t);
						}
						String actualString = sb.toString();
						try {
							JSONObject jsonObject = new JSONObject(actualString);
							String dateString = jsonObject.getString("date").replace(".", "");
							Log.i("date string", dateString);
							// Locale.ENGLISH lets the AM/PM marker parse the same way on any
							// device language.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);
							Date alertDate = format.parse(dateString);
							Date currentDate = new Date();
							// Each record is compared with the time at which it is parsed.
							if ( isRecent(alertDate, currentDate)){
								recentAlerts.add(actualString);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// The builder is reset so the next '{' starts a fresh record.
						sb = new StringBuilder();

					}


				}

			}
			// The result is unused; the collected records are returned through recentAlerts.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Appends the filtered entries, then reverses them so the last entry in the file
			// is shown first. The adapter's list is changed here on the main thread, where the
			// list view reads it, and the adapter is notified at once.
			alertList.addAll(recentAlerts);
			Collections.reverse(alertList);
			adapter.notifyDataSetChanged();

			try
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
			catch (IllegalArgumentException ex)
			{
				LogFacade.logWithContext(AlertHistoryActivity.this, "AlertHistoryActivity:: onPostExecute :: iIllegalArgumentException : " + ex);
			}
			
			// The no-history message is visible only when the filtered list is empty.
			if (alertList.size() > 0)
			{
				TextView message = findViewById(R.id.noHistoryAvaliableIdtxt);
				message.setVisibility(View.GONE);
			}
			else
			{
				TextView message = findViewById(R.id.noHistoryAvaliableIdtxt);
				message.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shows a dialog that cannot be cancelled on the main thread before the background
			// work starts; onPostExecute dismisses it.
			progressDialog = new ProgressDialog(AlertHistoryActivity.this,R.style.CustomProcessDialog);
			progressDialog.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.process, null));
			// Uses the application context stored by onCreate for the string lookups.
			progressDialog.setTitle(AndroidUtility.getStringResource(R.string.alert_history, AlertHistoryActivity.this.context));
			progressDialog.setMessage(AndroidUtility.getStringResource(R.string.loading, AlertHistoryActivity.this.context));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	private TextView screenTitleText;
	/**
	 * Application context assigned in onCreate, before this task is started.
	 */
	private Context context;
	private BroadcastReceiver closeReceiver;
    // Timer for the monitoring countdown
	private Handler handler;
	/**
	 * Stays null when the countdown is not started; onDestroy removes its callbacks.
	 */
	Runnable timerRunnable;

    public String formatDate(String input)
    {
        // Uses the default locale and parses only the date part of the stored value.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            return df.format(df.parse(input));
        }
        catch (Exception e)
        {
            System.out.println(e);
            // Returns null on any parse failure, which leaves the date cell blank.
            return null;
        }


    }

    /**
     * Converts a 12-hour stored time to 24-hour form. For example, "2020-01-02 10:05:00 PM"
     * becomes "22:05:00". Dots are stripped as the loader strips them, so "p.m." reads as "pm".
     * Returns null on any parse failure.
     */
    public String formatTime(String time) {
        SimpleDateFormat inputParser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);
        String outputPattern = "HH:mm:ss";
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        Date date = null;
        String str = null;
        try {
            date = inputParser.parse(time.replace(".", ""));
            str = outputFormat.format(date);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
        return str;
    }
	
	/**
	 * The countdown runs only when manual check-in is on and the monitoring timer is off, or when
	 * TimerConfig has its timer enabled; otherwise the countdown layout is hidden. This method
	 * reads MonitoringActivity.getInstance(), so it relies on onCreate having checked that an
	 * instance exists.
	 */
	private void startTimerUpdates() 
	{
		if((AppSettings.getInstance().isManualCheckIn() && !MonitoringActivity.getInstance().timerEnabled) || TimerConfig.getInstance().isTimerEnabled()){
			timerRunnable = new Runnable() {
		      @Override 
		      public void run() {
	        	 
		     try {
	          // The runnable posts its next run before updating the text, so it keeps ticking
	          // every second even when the update throws; only onDestroy stops it.
	          handler.postDelayed(timerRunnable, 1000L);
	          ((TextView) findViewById(R.id.txtTimer)).setText(MonitoringActivity.getCountdownText());

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	      }
		};
		
		handler.post(timerRunnable); 
		} else{
			findViewById(R.id.relCountdownLayout).setVisibility(View.GONE);
		}
		
	}

	protected Typeface getRegularFont()
	{
		// Each call loads a new Typeface from assets rather than reusing one.
		return (Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
	}
	protected Typeface getSemiboldFont()
	{
		return (Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf"));
	}

	@Override
	public void onNetworkDisconnected() {
		// The overlay reacts to network changes only while monitoring is active.
		if(MonitoringActivity.getInstance() != null)
		{
			networkOverlay.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Disconnected);
			findViewById(R.id.parentLayoutId).setClickable(true);

		}
	}

	@Override
	public void onNetworkResumed() {
		if(MonitoringActivity.getInstance() != null){
			networkOverlay.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Connected);
			findViewById(R.id.parentLayoutId).setClickable(false);
		}
		}

	@Override
	public void onRetryRequested() {
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try{
			// The removal is wrapped so the steps after it still run.
			handler.removeCallbacks(timerRunnable);
		}catch(Exception e){
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
		// Clears the static handle so getInstance reports no live screen.
		setInstance(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is active only while the
		// screen is in the foreground.
		unregisterReceiver(networkReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the platform connectivity-change broadcast and forwards changes to the
		// NetworkListener callbacks.
		registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onOverlayHidden() {
	}
}
