/*
 * Holds process-wide static state that other classes read and write: the current activity class,
 * app visibility, network state, the application context and two IBinders. onCreate registers
 * ActivityLifecycleTracker, resets that state and records the instance. If the network check
 * passes and the saved "isPermissionGranted" flag is true, onCreate first relaunches the app and
 * ends the process instead. A Handler-driven loop repeats every 60 seconds and resends pending
 * retryable alert requests that are at least two minutes old.
 */
package com.landavik.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.landavik.activities.StartupActivity;

import app.alert.ActivityLifecycleTracker;
import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.NetworkChecker;
import app.countdown.ConnectRequestManager;
import app.countdown.RequestTask;
import app.logging.LogFiles;
import app.prefs.PreferenceStore;

import java.text.SimpleDateFormat;

import android.app.Application;

public class LonerApplication extends Application {

	/**
	 * Records which network event the user was last told about, so that NetworkChangeReceiver
	 * announces each loss and each resume only once.
	 */
	public enum NetworkState {
		kNetworkLostInformed,
		kNetworkResumeInformed,
	}

	public static LonerApplication instance;
	/**
	 * Null means no activity has been recorded yet; the getter then returns StartupActivity.
	 */
	private static Class<?> currentActivityClass;
	private SimpleDateFormat dateFormat;
	Handler handler = new Handler();
	private static boolean appVisible;
	private static Context appContext;
	private static NetworkState networkState;
	private static IBinder boundServiceBinder;
	private static IBinder uartBinder;

	public static Class<?> getCurrentActivityClass() {

		if (currentActivityClass == null) {
			return StartupActivity.class;
		}
		return currentActivityClass;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static boolean isAppVisible() {
		return appVisible;
	}

	public static IBinder getBoundServiceBinder() {
		return boundServiceBinder;
	}

	public static NetworkState getNetworkState() {
		return networkState;
	}

	public static IBinder getUartBinder(){
		return uartBinder;
	}

	/**
	 * Clears the flag first so that onCreate in the relaunched process does not restart it again.
	 * It then starts the package's launch activity in a cleared task and ends this process with
	 * System.exit(0).
	 */
	private void restartApp()
	{
		PreferenceStore.putBoolean(this, "isPermissionGranted", false);
		Intent launchIntent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage( getBaseContext().getPackageName() );
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(launchIntent);
		System.exit(0);
	}

	public static void setCurrentActivityClass(Class<?> currentActivityClass) {
		// Replaces the stored class only when its simple name differs, ignoring case, so setting
		// the same class twice changes nothing. Once a class is stored, the argument must be
		// non-null, because its getSimpleName is called.
		if (LonerApplication.currentActivityClass == null || !LonerApplication.currentActivityClass.getSimpleName().equalsIgnoreCase(currentActivityClass.getSimpleName())) {
			LonerApplication.currentActivityClass = currentActivityClass;
		}
	}

	public static void setAppVisible(boolean appVisible) {
		LonerApplication.appVisible = appVisible;
	}

	public static void setBoundServiceBinder(IBinder boundServiceBinder) {
		LonerApplication.boundServiceBinder = boundServiceBinder;
	}

	public static void setNetworkState(NetworkState networkState) {
		LonerApplication.networkState = networkState;
	}

	public static  void setUartBinder(IBinder binder){
		uartBinder = binder;
	}

	@Override
	protected void attachBaseContext(Context base) {
			super.attachBaseContext(LocaleHelper.applySavedLocale(base));
	}

	/**
	 * Calls retryAlertStackCheck, which posts this runnable again, so it repeats every 60000 ms
	 * until stopRetry removes it.
	 */
	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			retryAlertStackCheck();
		}
	};

	public void retryAlertStackCheck() {

		// The next run is posted before the scan, so the loop keeps going even if the scan fails.
		handler.postDelayed(retryRunnable, 60000);

		for (RequestTask task : ConnectRequestManager.pendingRequests.keySet()) {

			try {

				if (ConnectRequestManager.isRetryableAlert(task.getPayload().getAlertType())) {

					// For example, a task stamped 3 minutes ago gives 3, which is at least 2, so
					// it is resent; one stamped 1 minute ago waits for a later pass.
					long lastCheckMinutes = AndroidUtility.getMinutesSince(task.getPayload().getTimestamp());


					if (lastCheckMinutes >= 2) {
						LogFiles.debugLog("Loner", "LonerApplication : retryAlertStackCheck :: if(True)  ");
						LogFacade.logWithContext(getApplicationContext(), "LonerApplication ::retryAlertStackCheck  = retryAlertStackCheck :: if(True)");
						String url = "/1/alert?access_token=" + PreferenceStore.getString(getAppContext(), "access_token", null);
						// The timestamp is reset before sending, so the same task waits at least
						// two more minutes before it can be resent.
						task.getPayload().setTimestamp(AndroidUtility.getNowTimestamp());
						task.sendRequest("post", url, task.getPayload().getBody(), task.getPayload().getAlertType());
					}
				}
			}catch (Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Each call runs the scan now and posts another delayed run, so two calls leave two chains
	 * running. removeCallbacks in stopRetry clears every pending post of the runnable.
	 */
	public void triggerRetry() {

		retryRunnable.run();

	}
	
	public void stopRetry() {

		handler.removeCallbacks(retryRunnable);

	}
	

    @Override
    public void onCreate() {
		super.onCreate();

	    Log.d("MotionDetector::","LonerApplication ::onCreate");

		// The restart needs both conditions to hold. Because restartApp ends the process, the
		// setup below runs only when no restart happens.
		if(NetworkChecker.check(this))
			if(PreferenceStore.getBoolean(this,"isPermissionGranted",false))
			{
				Log.d("MotionDetector::","LonerApplication ::onCreate :: App permission");
				restartApp();
			}


    	// Starts by assuming the network is up, so that the first loss is reported.
    	setNetworkState(NetworkState.kNetworkResumeInformed);

        appContext = getApplicationContext();
        currentActivityClass = null;
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        LogFacade.logWithContext(getApplicationContext(), "LonerApplication ::onCreate");
        Log.d("MotionDetector::","LonerApplication ::onCreate");
            instance = this;
            // initialize date format
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    }
}
