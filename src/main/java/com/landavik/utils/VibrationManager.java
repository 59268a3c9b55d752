/*
 * Lazily created singleton that wraps the system Vibrator and follows call state through a
 * CallStateListener it starts in its constructor. The active flag, flipped by the two call
 * callbacks, decides whether vibrateAlert does anything. When it does, any running vibration is
 * stopped and a short pulse is issued, but only while a MonitoringActivity instance exists.
 */
package com.landavik.utils;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.landavik.activities.MonitoringActivity;

import app.alert.CallStateHandler;
import app.alert.CallStateListener;

// Alerts vibrate only between onPhoneCallEnded and onPhoneCallInitiated, i.e. outside phone calls.
public class VibrationManager implements CallStateHandler {

    private Vibrator vibrator = null;
    /**
     * Starts false, so vibrateAlert only logs until onPhoneCallEnded has been called at least
     * once.
     */
    private boolean active = false;
    /**
     * Duration in milliseconds for Vibrator.vibrate(long).
     */
    private final long vibrateDuration = 50;
    private CallStateListener callStateListener;
    private static VibrationManager instance;

    /**
     * Listening starts here, so active follows onPhoneCallEnded and onPhoneCallInitiated only
     * from the first getInstance call on.
     */
    private VibrationManager() {
        vibrator = (Vibrator) LonerApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        callStateListener = new CallStateListener(this);
        callStateListener.startListening();
    }

    static VibrationManager getInstance() {
        if (instance == null)
            instance = new VibrationManager();
        return instance;
    }

    @Override
    public void onPhoneCallEnded() {
        active = true;
    }

    @Override
    public void onPhoneCallInitiated() {
        active = false;
    }

    public void cancelVibration() {

        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    public void vibrateAlert() {
        if (active) {
            // Stops any vibration still running so pulses from quick successive alerts do not
            // overlap.
            cancelVibration();
            if(MonitoringActivity.getInstance()!=null){
                vibrator.vibrate(vibrateDuration);
            }

        } else {
            // With active false, nothing vibrates and only this debug line is logged.
            Log.d("Print message", "system");
        }

    }
}
