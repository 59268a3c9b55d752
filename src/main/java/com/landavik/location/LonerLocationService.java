/*
 * Runs a bound Android service that keeps a repeating publish countdown and pauses or resumes a
 * LocationTracker around it, so the tracker is resumed near the end of each period and paused when
 * the period ends. In the last minute, onTick resumes tracking. onFinish then pauses tracking,
 * sends the best cached fix through ConnectRequestManager and restarts the countdown; when the
 * period setting is zero it sends a status without a location instead. onCreate must run before
 * the timers are used, because it builds the tracker and reads the period. bestLocation is shared
 * state that both the publish path and getCurrentSpeedKmh overwrite.
 */
package com.landavik.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.alert.AndroidUtility;
import app.alert.LogFacade;
import app.countdown.ConnectRequestManager;
import app.prefs.AppSettings;

import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.LonerApplication;

import timer.CallbackTimer;
import timer.CountdownListener;
import timer.CountdownTimer;
import timer.TimerCallback;

import java.util.ArrayList;

import gps.LocationFix;
import gps.LocationTracker;
import gps.LocationUtils;

public class LonerLocationService extends Service implements CountdownListener {

    LocationTracker locationTracker;
    Context context = LonerApplication.getAppContext();
    LocationFix bestLocation;
    /**
     * Publish period in minutes as read from AppSettings; zero makes startGpsPublishTimer fall
     * back to 30 minutes.
     */
    private long gpsPeriod;
    Handler mainHandler;
    /**
     * Countdown whose ticks and end go to this service's onTick and onFinish; each restart builds
     * a new one rather than reusing it.
     */
    CountdownTimer publishTimer;
    private CallbackTimer callbackTimer;

    @Override
    public void onFinish() {
        // With a zero period there is no GPS window: tracking is left as it is, only a status
        // without a location is sent, and the timer restarts on the 30-minute default.
        if (AppSettings.getInstance().getGpsPublishPeriod() != 0) {
            stopGpsTracking();
            AndroidUtility.placeholder("Gps period ended.Start scanning cached locations:");
            LogFacade.logWithContext(this, "LonerLocationService ::Gps period ended.Start scanning cached locations");
            // Tracking is paused first and the best cached fix is sent next; the restart that
            // follows begins the next period, whose last minute resumes tracking through onTick.
            sendBestLocationToServer();
            startGpsPublishTimer();
        } else {
            ConnectRequestManager.sendStatus(null, this);
            startGpsPublishTimer();
        }
    }


    /**
     * A null cache only logs and returns without sending anything, and an empty cache sends a
     * status with no location. Otherwise each fix is logged, and the fix LocationUtils picks is
     * both stored in bestLocation and sent.
     */
    public void showCachedLocations(ArrayList<LocationFix> cachedLocations) {
        if (cachedLocations == null) {
            System.out.println("[ERROR] Something is not right. This should not happen");
            LogFacade.logWithContext(this, "LonerLocationService ::[ERROR] Something is not right. This should not happen");
            return;
        }
        AndroidUtility.placeholder("Showing cached locations size :" + cachedLocations.size());
        LogFacade.logWithContext(this, "LonerLocationService ::Showing cached locations size :" + cachedLocations.size());

        if (cachedLocations.size() == 0) {
            ConnectRequestManager.sendStatus(null, this);
            return;
        }
        for (LocationFix lnFix : cachedLocations) {
            AndroidUtility.placeholder("C_L_Lat:" + lnFix.getLatitude()
                    + " Lon:" + lnFix.getLongitude() + " Acc :"
                    + lnFix.getAccuracy() + " Speed :"
                    + lnFix.getSpeed() + " Provider :"
                    + lnFix.getLocation().getProvider());
        }
        // The chooser gets a shallow clone, so changes it makes to the list leave the tracker's
        // cache untouched.
        bestLocation = LocationUtils
                .getBestLocation((ArrayList<LocationFix>) cachedLocations.clone());
        AndroidUtility.placeholder("Got best location ");
        AndroidUtility.placeholder("B_L Lat:"
                + bestLocation.getLatitude() + " Lon:"
                + bestLocation.getLongitude() + " Acc :"
                + bestLocation.getAccuracy() + " Speed :"
                + bestLocation.getSpeed() + " Provider :"
                + bestLocation.getLocation().getProvider());
        ConnectRequestManager.sendLocation(null, this, bestLocation);
    }


    /**
     * Returns the current fix's speed in km/h, or -1 when there is no tracker or LocationUtils
     * finds no current fix. bestLocation is replaced by that fix even when it is null. Example: 10
     * m/s becomes 36 km/h.
     */
    public float getCurrentSpeedKmh() {

        if (locationTracker != null) {
            ArrayList<LocationFix> cachedLocations = (ArrayList<LocationFix>) locationTracker
                    .getCachedLocations().clone();
            bestLocation = LocationUtils
                    .getCurrentLocation(cachedLocations);
            LocationFix locationFix = bestLocation;
            if (locationFix != null) {
                // m/s to km/h
                float speed = locationFix.getSpeed() * 3.6f;
                AndroidUtility.placeholder("Final user's speed :" + speed);
                LogFacade.logWithContext(this, "LonerLocationService ::Final user's speed :" + speed);
                return speed;
            }
        }
        return -1f;
    }

    /**
     * Returned from onBind and also registered with LonerApplication in onCreate, so callers reach
     * this instance through LocalBinder.getService.
     */
    private IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LonerLocationService getService() {
            return LonerLocationService.this;
        }
    }


    public LonerLocationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        LonerApplication.setBoundServiceBinder(binder);
        LogFacade.logWithContext(this, "LonerLocationService :: onCreate");
        gpsPeriod = AppSettings.getInstance().getGpsPublishPeriod();
        locationTracker = new LocationTracker();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void sendBestLocationToServer() {
        LogFacade.logWithContext(this, "LonerLocationService ::sendBestLocationToServer");
        if (locationTracker != null) {
            showCachedLocations(locationTracker.getCachedLocations());
        }
    }


    public void startGpsPublishTimer() {
        // Without a MonitoringActivity instance no timer is started, and any running one keeps
        // going.
        if (MonitoringActivity.getInstance()!=null) {
            LogFacade.logWithContext(this, "LonerLocationService :: startGpsPublishTimer");
            if (publishTimer != null)
                publishTimer.cancel();
            gpsPeriod = AppSettings.getInstance().getGpsPublishPeriod();
            if (gpsPeriod != 0) {
                // gpsPeriod is a long, so the product uses long arithmetic: a 5-minute period
                // gives 5 * 60 * 1000 = 300000 ms, ticking every second.
                publishTimer = new CountdownTimer(gpsPeriod * 60 * 1000, 1000, LonerLocationService.this);
                publishTimer.start();
            } else {
                // default period of 30 minutes
                publishTimer = new CountdownTimer(1800000L, 1000, LonerLocationService.this);
                publishTimer.start();
            }
        }
    }

    /**
     * Keeps one callback timer at a time. timeToWait is in seconds, so 30 gives 30000 ms, and
     * starting a new timer cancels the previous one.
     */
    public void startCallbackTimer(long timeToWait, TimerCallback callback) {

        if (callbackTimer != null)
            callbackTimer.cancel();
        callbackTimer = new CallbackTimer(timeToWait * 1000, 1000, new TimerCallback() {
            @Override
            public void onTimerFinished() {
                callback.onTimerFinished();
            }
        });
        callbackTimer.start();
    }

    /**
     * Stops the publish countdown and then reads its remaining time to decide whether tracking
     * must be paused. With no timer yet created nothing happens, and any exception is swallowed.
     */
    public void cancelGpsPublishTimer() {
        try {
            if (publishTimer != null) {
                publishTimer.cancel();
                // less than a minute was left: tracking had already been resumed
                if (publishTimer.getRemainingMillis() / 1000 < 60)
                    stopGpsTracking();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls stopTracking on the tracker and is used by onDestroy; stopGpsTracking calls
     * pauseTracking instead.
     */
    public void stopLocationUpdates() {
        LogFacade.logWithContext(this, "LonerLocationService ::opLocationUpdates");
        if (locationTracker != null)
            locationTracker.stopTracking();
    }

    /**
     * The field is nulled after cancelling, so a second call, such as the one from onDestroy, does
     * nothing.
     */
    public void cancelCallbackTimer() {
        if (callbackTimer != null) {
            callbackTimer.cancel();
            callbackTimer = null;
        }

    }

    public void resumeLocationUpdates() {
        if (locationTracker != null)
            locationTracker.resumeTracking();
    }

    public void stopGpsTracking() {
        if (locationTracker != null)
            locationTracker.pauseTracking();
    }

    @Override
    public void onDestroy() {
        // Tracking is stopped before the tracker reference is dropped. The publish and callback
        // timers are cancelled as well, so no tick or end callback reaches the torn-down service.
        stopLocationUpdates();
        locationTracker = null;
        if (publishTimer != null) {
            publishTimer.cancel();
            publishTimer = null;
        }
        cancelCallbackTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Integer division makes the test true for any tick with 60000 to 60999 ms left; with
     * one-second ticks that is normally a single tick per period.
     */
    @Override
    public void onTick(long millisUntilFinished) {
        // resume tracking one minute before the publish period ends
        if (millisUntilFinished/1000==60){
            resumeLocationUpdates();
        }
    }
}
