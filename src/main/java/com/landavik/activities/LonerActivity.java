/*
 * Adds network and alert handling to the base screen. It listens for connectivity changes, for
 * local alert and close broadcasts, and keeps a NetworkStateOverlay tied to the layout.
 * setContentView must run before onDismiss, stopOverlay or onDestroy, because it builds
 * overlayManager and those methods dereference it. Connectivity callbacks reach the overlay only
 * while MonitoringActivity reports an instance. The connectivity receiver is created in onCreate
 * and registered in onResume; both local receivers are registered in onCreate and released in
 * onDestroy.
 */
package com.landavik.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.NetworkChangeReceiver;

import app.alert.LocationReceiver;
import app.alert.LogFacade;

@SuppressLint("ClickableViewAccessibility")
public class LonerActivity extends BaseActivity implements NetworkChangeReceiver.NetworkListener,
        NetworkStateOverlay.NetworkOverlayListener, LocationReceiver.LocationListener {

    /**
     * Static, so a single value is shared by every screen in the process and outlives individual
     * activities.
     */
    private static AppState appState;
    private NetworkChangeReceiver connectivityReceiver;
    private BroadcastReceiver alertReceiver;
    private BroadcastReceiver closeReceiver;
    private LocationReceiver locationReceiver;

    private NetworkStateOverlay overlayManager;
    /**
     * Gates the alert broadcast; onCreate sets it to ENABLE, and DISABLE makes received alerts be
     * logged and otherwise ignored.
     */
    private AlertMode alertMode;

    protected enum AlertMode {
        ENABLE, DISABLE
    }

    public static AppState getAppState() {
        return appState;
    }

    /**
     * Forwards the local close broadcast to onActivityClosed, which is empty here and meant to be
     * overridden.
     */
    private void registerCloseReceiver() {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onActivityClosed();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSED_ACTIVITY_RECIEVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
    }

    private void registerAlertReceiver() {
        alertReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LogFacade.logWithContext(LonerActivity.this, "LonerActivity :: Alert received");
                // The SAME_ALERT_TRIGGERED extra defaults to false, so an intent without it is
                // treated as a different alert.
                if (alertMode == AlertMode.ENABLE) {
                    boolean sameAlert = intent.getBooleanExtra("SAME_ALERT_TRIGGERED", false);
                    onDismiss(sameAlert);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DUO_ALERT_RECIEVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, filter);
    }

    public static void setAppState(AppState appState) {
        LonerActivity.appState = appState;
    }

    @Override
    public void onNetworkResumed() {
        // Without a monitoring screen, the connection event is dropped rather than queued.
        if (null != MonitoringActivity.getInstance()) {
            overlayManager.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Connected);
        }
    }

    @Override
    public void onDismiss(boolean sameAlert) {
        // Calls hideAll whatever sameAlert is; the flag only matters to subclasses that override
        // this method.
        overlayManager.hideAll();
    }

    public LocationReceiver getLocationReceiver() {
        return locationReceiver;
    }

    @Override
    public void onNetworkDisconnected() {
        if (null != MonitoringActivity.getInstance()) {
            overlayManager.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Disconnected);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertMode(AlertMode.ENABLE);
        LogFacade.logWithContext(this, "LonerActivity :: onCreate");

        // Created here but registered only in onResume, so connectivity callbacks begin once the
        // screen has resumed.
        connectivityReceiver = new NetworkChangeReceiver(this);
        // Only built here; SilentAlertActivity takes it through getLocationReceiver and registers
        // it.
        setLocationReceiver(new LocationReceiver(this));

        registerAlertReceiver();
        registerCloseReceiver();
    }

    @Override
    protected void onDestroy() {

        try {
            // Wrapped because unregistering a receiver that was never registered throws, for
            // example when the screen is destroyed before it ever resumed.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {

        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Runs before super.onDestroy and needs overlayManager, so setContentView must have been
        // called.
        stopOverlay();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records in LonerApplication the class of the screen that is now in front.
        LonerApplication.setCurrentActivityClass(getClass());

        Intent intent = new Intent("custom-event-name");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Unregistering first stops repeated onResume calls from registering the same receiver
        // twice; the exception thrown before the first registration is ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected void onActivityClosed() {

    }

    public void setAlertMode(AlertMode alertMode) {
        this.alertMode = alertMode;
    }

    public void setLocationReceiver(LocationReceiver locationReceiver) {
        this.locationReceiver = locationReceiver;
    }

    protected void setOverlayDelayedMode() {

        // Like the network callbacks, this is skipped unless MonitoringActivity reports an
        // instance.
        if (null != MonitoringActivity.getInstance()) {
            overlayManager.setDelayedMode();
        }

    }

    protected void handleNetworkLost() {
        // Also skipped without a monitoring screen.
        if (null != MonitoringActivity.getInstance()) {
            overlayManager.handleDisconnected();
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The overlay view is optional; layouts without it yield null, which is still passed to
        // the new manager.
        View networkOverlay = this
                .findViewById(R.id.networkOverlay);

        if (null != networkOverlay) {

            // swallow touches so the views below the overlay stay inactive
            networkOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });

        }
        // A new manager is built on every setContentView call, so a second call drops the earlier
        // one without releasing its call state listener.
        overlayManager = new NetworkStateOverlay(this, networkOverlay, this);
    }

    @Override
    public void onRetryRequested() {

    }

    /**
     * Dereferences overlayManager, so it assumes setContentView has run.
     */
    public void stopOverlay() {
        overlayManager.releaseCallStateListener();
    }

    @Override
    public void onOverlayHidden() {

    }

    /**
     * Kept in the static appState field and read back only through getAppState.
     */
    public enum AppState {
        kApplicationStateNormal, kApplicationStatePriorityAlert
    }
}
