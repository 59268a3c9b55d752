/*
 * Lets the user pick the app language from a list of seven flag-and-name rows. Choosing a row
 * stores the shown name and a locale code in preferences and applies the locale. It then shows a
 * non-cancellable progress dialog and, two seconds later, relaunches the package's launch activity
 * and exits the process. attachBaseContext wraps every new instance in the saved locale. While a
 * monitoring screen exists (MonitoringActivity.getInstance() non-null), a touch layer answers taps
 * with a cannot-change dialog, a countdown text refreshes every second, and network events drive
 * an overlay controller. The network receiver is registered in onResume and unregistered in
 * onPause, so those two calls must stay paired.
 */
package com.landavik.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.utils.NetworkChangeReceiver;

import java.util.Timer;
import java.util.TimerTask;

import app.alert.AndroidUtility;
import app.alert.CountryListAdapter;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.OnIndexSelectedListener;
import app.alert.TimerConfig;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;

public class ChangeLanguageActivity extends LonerActivity implements View.OnClickListener,OnIndexSelectedListener{

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no such
	 * screen is alive.
	 */
	private static ChangeLanguageActivity instance;
	ListView languageList;
	private TextView screenNameText;
	CountryListAdapter languageAdapter;
	private ProgressDialog progressDialog;
	private Handler handler;
	Runnable timerRunnable;
	private Context appContext;
	private NetworkChangeReceiver networkReceiver;

	private NetworkStateOverlay overlayController;


	/**
	 * Parallel to languageNames and to the switch cases in changeLanguage: index 2 is the Spanish
	 * flag, the Spanish name and "es". Reordering one of the three means reordering all of them.
	 */
	int[] flagIcons = {R.drawable.en_flag,R.drawable.fr_flag ,R.drawable.spanish_flag,
			R.drawable.german_flag,R.drawable.italian_flag,R.drawable.dutch_flag,R.drawable.br_flags};

	int languageNames[] = {R.string.english,R.string.france,R.string.spanish,R.string.german,R.string.italian,R.string.dutch,R.string.brazillian_Portuguese};

	/**
	 * Shows the dialog only when no primary dialog is already up, so repeated taps do not stack
	 * dialogs. Both callbacks are empty, so OK just closes it.
	 */
	private void showCannotChangeDialog()
	{
		if(!DialogHelper.isPrimaryDialogShowing())
		{
			DialogHelper.showPrimaryAlertDialog(this, this,AndroidUtility.getStringResource(R.string.app_name, this),AndroidUtility.getStringResource(R.string.language_cannot_changed, this),AndroidUtility.getStringResource(R.string.okay, this), null, new DialogCallback() {
				@Override
				public void onOk()
				{

				}

				@Override
				public void onOption()
				{

				}
			});
		}
	}
	/**
	 * Maps a list position to a locale code; any position outside 0–6 falls through the switch and
	 * keeps "en". The code is saved before it is applied, so the relaunched app can restore it.
	 */
	private void changeLanguage(int position)
	{
		String localeLanguage="en";
		switch (position)
		{
		case 0:localeLanguage="en";
			break;
		case 1:localeLanguage="fr";
			break;
		case 2:localeLanguage="es";
			break;
		case 3:localeLanguage="de";
			break;
		case 4:localeLanguage="it";
			break;
		case 5:localeLanguage="nl";
			break;
		case 6:localeLanguage="pt";
			break;
		}

		saveLanguage(localeLanguage);

		LocaleHelper.applyLocale(this, localeLanguage);

		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		this.progressDialog.setMessage(getText(R.string.language_set_text));
		progressDialog.setCancelable(false);
		progressDialog.show();
		Timer timer = new Timer();
		// Restart the app after a short delay so the new locale is applied everywhere
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				progressDialog.dismiss();

				// CLEAR_TOP with CLEAR_TASK replaces the whole task with a fresh launch activity,
				// and System.exit(0) then ends the process so every screen reloads under the new
				// locale.
				Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(launchIntent);
				System.exit(0);

			}
		}, 2000);
	}
	
	/**
	 * With monitoring active, the countdown starts and the touch layer intercepts taps for
	 * showCannotChangeDialog; otherwise the monitoring banner is hidden and the parent layout
	 * stops taking clicks.
	 */
	private void setupMonitoringOverlay(){


		if(MonitoringActivity.getInstance()!=null)
		{
			startCountdown();
			findViewById(R.id.touchLayoutId).setClickable(true);
			findViewById(R.id.touchLayoutId).setOnClickListener(this);
		}

		else
		{
			findViewById(R.id.monitoringRef).setVisibility(View.GONE);
			findViewById(R.id.parentLayoutId).setClickable(false);
		}

		
	}

	/**
	 * Because && binds tighter than ||, this reads (manual check-in and the monitoring timer off)
	 * or the timer config enabled. The handler must already exist, which initViews guarantees by
	 * creating it first.
	 */
	private void startCountdown() {


		if (AppSettings.getInstance().isManualCheckIn() && !MonitoringActivity.getInstance().timerEnabled || TimerConfig.getInstance().isTimerEnabled())
		{
			timerRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						// Rescheduling before updating the text keeps the one-second loop alive
						// even when the update throws; only removeCallbacks in onDestroy ends it.
						handler.postDelayed(timerRunnable, 1000);
						((TextView) findViewById(R.id.txtTimer)).setText(MonitoringActivity.getCountdownText());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			handler.post(timerRunnable);
		}
		else
		{
			findViewById(R.id.relCountdownLayout).setVisibility(View.GONE);
		}
	}


	public static ChangeLanguageActivity getInstance()
	{
		return instance;
	}

	private void initViews()
	{
		// Created first because setupMonitoringOverlay, called at the end of this method, may post
		// the countdown runnable to it.
		handler = new Handler();
		screenNameText = findViewById(R.id.nameOftheScreenTxt);
		
		((LinearLayout) findViewById(R.id.btnStop)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finish();
			
			}
		});

		((LinearLayout)findViewById(R.id.monitoring_overlay)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				closeMonitoringScreens();
				
			}
		});

		screenNameText.setText(getResources().getText(R.string.language));
		screenNameText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));
		((TextView) findViewById(R.id.monitoringText)).setTypeface(getSemiboldFont());
		((TextView) findViewById(R.id.txtCheckin)).setTypeface(getSemiboldFont());
		((TextView) findViewById(R.id.txtTimer)).setTypeface(getSemiboldFont());

		languageList = findViewById(R.id.language_list);
		// Passing this as the listener routes row taps back to onIndexSelected.
		languageAdapter = new CountryListAdapter(getApplicationContext(), flagIcons, languageNames, this);
		languageList.setAdapter(languageAdapter);
		
		((TextView) findViewById(R.id.monitoringText)).setText(AndroidUtility.getStringResource(R.string.monitoring, this));
		((TextView) findViewById(R.id.txtCheckin)).setText(AndroidUtility.getStringResource(R.string.countdown_required_to_check_in, this));
		
		((LinearLayout) findViewById(R.id.btnStop)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finish();

			}
		});

		setupMonitoringOverlay();


	}

	public static void setInstance(ChangeLanguageActivity instance)
	{
		ChangeLanguageActivity.instance = instance;
	}

	@Override
	public void onNetworkResumed() {
		// Only reacts while monitoring is active; it reverses onNetworkDisconnected by telling the
		// overlay Connected and clearing the parent's clickable flag.
		if(MonitoringActivity.getInstance()!=null)
		{
			overlayController.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Connected);
			findViewById(R.id.parentLayoutId).setClickable(false);
		}
	}

	@Override
	protected Typeface getRegularFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
	}

	@Override
	protected Typeface getSemiboldFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
	}
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Every instance, including the one started by the relaunch, resolves its resources in the
		// stored locale.
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}
	
	
	@Override
	public void onIndexSelected(int position)
	{

        // The name is read through getText before the locale changes, so it is stored in the
        // current language. A position outside 0–6 throws ArrayIndexOutOfBoundsException here.
        PreferenceStore.putString(this, "langauge_name", String.valueOf(getText(languageNames[position])));
		languageAdapter.notifyDataSetChanged();
		changeLanguage(position);
	}

	@Override
	public void onActivityClosed() {
		super.onActivityClosed();
		finish();
	}

	@Override
	public void onNetworkDisconnected() {
		if(MonitoringActivity.getInstance()!=null)
		{
			// Mirrors onNetworkResumed: the overlay shows the disconnected state and the parent
			// layout takes clicks.
			overlayController.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Disconnected);
			findViewById(R.id.parentLayoutId).setClickable(true);
		}

	}

	@Override
	public void onOverlayHidden() {

	}

	@Override
	public void onRetryRequested() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the touch layer reacts, and only while monitoring is active; the missing break just
		// falls into the empty default.
		case R.id.touchLayoutId:
			if(MonitoringActivity.getInstance()!=null){
				showCannotChangeDialog();
			}

		default:
			break;

		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recreating reruns onCreate, so all views, the adapter and the countdown are built again
		// for the new configuration.
		recreate();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_language);
		setInstance(this);
		LogFacade.logWithContext(this,"ChangeLanguageActivity :: onCreate");

		appContext = this.getApplicationContext();
		// Views are built before overlayController exists; this is workable because network
		// callbacks can only arrive after onResume registers the receiver.
		initViews();

		networkReceiver = new NetworkChangeReceiver(this);
		View offlineLayout = findViewById(R.id.networkOverlay);

		overlayController = new NetworkStateOverlay(this,offlineLayout,this);
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try {
		    // Stops the self-rescheduling countdown, which would otherwise keep posting to the
		    // handler after the screen is gone.
		    handler.removeCallbacks(timerRunnable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		
		setInstance(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(networkReceiver);
		DialogHelper.dismissPrimaryDialog();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		DialogHelper.dismissPrimaryDialog();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


	}

	/**
	 * Saves the selected language in the settings.
	 * @param localeValue language code to save
	 */
	public void saveLanguage(String localeValue) {
		LogFacade.logWithContext(this,"Language save :: "+ localeValue);
		// Stored under "localeValue", separate from the display name that onIndexSelected stores.
		PreferenceStore.putString(this, "localeValue", localeValue);
	}

}
