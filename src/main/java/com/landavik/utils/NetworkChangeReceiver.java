/*
 * Turns connectivity broadcasts into "network lost" and "network resumed" events, but only while
 * the app is visible and MonitoringActivity has a live instance. If a listener was given, it
 * receives the events. Otherwise the shared LonerApplication network state makes sure each loss
 * and each resume is announced once through ActivityLauncher, with vibration starting on loss and
 * ending on resume. A per-instance flag also ignores repeated disconnect broadcasts until a
 * connected one arrives.
 */
package com.landavik.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.landavik.activities.MonitoringActivity;

import app.alert.VibrationManager;
import app.logging.LogFiles;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * When a listener is supplied, its callbacks replace the default activity launch and vibration
     * handling.
     */
    public static interface NetworkListener {
        void onNetworkResumed();
        void onNetworkDisconnected();
    }

	/**
	 * Set on the first disconnect broadcast and cleared on the next connected one, so
	 * onNetworkLost runs at most once per outage.
	 */
	private boolean disconnectReported = false;
    private NetworkListener networkListener = null;
    
    public NetworkChangeReceiver() {
    	disconnectReported = false;
    	networkListener = null;
    }

    public NetworkChangeReceiver(NetworkListener networkListener) {
    	this.networkListener = networkListener;
    }

    /**
     * Without a listener, for example: with the state at kNetworkResumeInformed, it switches to
     * kNetworkLostInformed, launches the loss screen and vibrates; a later loss with the state
     * already Lost does nothing.
     */
    private void onNetworkLost(final Context context) {
    	// we should be able to display activity only if monitoring activity is already triggered.
    	if(MonitoringActivity.getInstance() == null){
    		return;
    	}
    	if (networkListener != null) {
    		LogFiles.debugLog("Loner", ".,.,.,.,.,.  Calling on network disconnected");
    		networkListener.onNetworkDisconnected();
    	}
    	else {
    		if (LonerApplication.getNetworkState() == LonerApplication.NetworkState.kNetworkResumeInformed) {
    			LonerApplication.setNetworkState(LonerApplication.NetworkState.kNetworkLostInformed);
    			ActivityLauncher.fireNetworkLost(context, LonerApplication.getCurrentActivityClass());
    			VibrationManager.vibrateOnce();
    		}
    	}
    }

    /**
     * Without a listener, it acts only if a loss was announced: it cancels the loss notice, marks
     * the resume as announced and ends the vibration.
     */
    private void onNetworkRestored(final Context context) {
    	// we should be able to display activity only if monitoring activity is already triggered.
    	if(MonitoringActivity.getInstance() == null){
    		return;
    	}
    	if (networkListener != null) {
    		networkListener.onNetworkResumed();
    	}
    	else {
	    	if (LonerApplication.getNetworkState() == LonerApplication.NetworkState.kNetworkLostInformed) {
	    		ActivityLauncher.cancelNetworkLost();
	    		LonerApplication.setNetworkState(LonerApplication.NetworkState.kNetworkResumeInformed);
	    		ActivityLauncher.fireNetworkResumed(context, LonerApplication.getCurrentActivityClass());
	    		VibrationManager.finishVibration();
	    	}
    	}
    }


	@Override
    public void onReceive(final Context context, final Intent intent) {
		// Broadcasts that arrive while the app is hidden are dropped completely, and
		// disconnectReported is left unchanged.
		if(!LonerApplication.isAppVisible()) {
			return;
		}
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity manager or no active network both count as disconnected.
		NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
		
		if (networkInfo != null) {
			LogFiles.debugLog("Loner","NetworkInfo : state ::" + networkInfo.getState() );
		}
		
		if (networkInfo != null && networkInfo.isConnected()) {
            // Clearing the flag lets the next disconnect be reported. onNetworkRestored runs on
            // every connected broadcast, so a listener gets onNetworkResumed each time.
            disconnectReported = false;
            Log.d("Network_state", "Mobile connected:" );
			onNetworkRestored(context);
        } else {
        	LogFiles.debugLog("Loner","Network lost ... ...");
	        if (!disconnectReported) {
	            disconnectReported = true;
	            Log.d("Network_state", "Mobile Disconnected:" );
	            onNetworkLost(context);
	        }
        }

    }

}
