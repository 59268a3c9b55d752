/*
 * Drives the phone vibrator for alerts through static state shared by all methods: one cached
 * Vibrator, one Handler and the current Runnable. Each start method first checks its setting in
 * AppSettings, that the device has a vibrator and that MonitoringActivity has an instance. The
 * scheduling methods call stopVibration before creating a new Handler, so callbacks queued on the
 * old one are removed. stopVibration cancels the vibrator, removes queued callbacks and clears
 * enabled, which ends the counted pattern at its next tick.
 */
package app.alert;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;

import app.prefs.AppSettings;
import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.LonerApplication;

public class VibrationManager {
    private static Vibrator vibrator;
    private static Handler handler;
    private static Runnable vibrationRunnable;
    /**
     * Gate for the counted pattern: it is set to true when that pattern starts and cleared by
     * stopVibration, and while it is false the Runnable neither vibrates nor reposts itself.
     */
    public static boolean enabled= true;

    public static void stopVibration() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
            enabled= false;
        }
        if (handler != null && vibrationRunnable != null) {
            handler.removeCallbacks(vibrationRunnable);
            LogFacade.log("VibrationManager:: stopVibrationForAlert");
        }
    }

    /**
     * Lazily fetches the system vibrator from the application context and caches it; callers call
     * this for its side effect and then read the field.
     */
    private static Vibrator getVibrator()
    {
        if (vibrator == null) {
            vibrator = (Vibrator) LonerApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    public static void pulseVibration()
    {
        if(AppSettings.getInstance().isPhoneAlarmVibrationEnabled())
        {
            getVibrator();
            if (MonitoringActivity.getInstance() != null && vibrator.hasVibrator()) {
                // Cancelling first replaces any running vibration with a single 50 ms pulse;
                // queued Runnables are left in place.
                vibrator.cancel();
                vibrator.vibrate(50);
            }
        }
    }

    public static void startRepeatingVibration() {
        if(AppSettings.getInstance().isPhoneAlarmVibrationEnabled())
        {
            getVibrator();
            if (vibrator.hasVibrator()) {
                stopVibration();
                LogFacade.log("VibrationManager:: startVibrationForAlert");

                if (MonitoringActivity.getInstance() != null) {
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one, normally the main thread.
                    handler = new Handler();
                    vibrationRunnable = new Runnable() {
                        @Override
                        public void run() {
                            vibrator.vibrate(500);
                            // Reposts itself, so a 500 ms buzz starts about every 1000 ms until
                            // stopVibration removes the callback.
                            handler.postDelayed(vibrationRunnable, 1000); // Vibrate every 1 second
                        }
                    };

                    handler.postDelayed(vibrationRunnable, 1000); // First vibration after 1 second
                }
            }
        }

    }

    public static void vibrateOnce()
    {
        if(AppSettings.getInstance().isPhoneAlarmVibrationEnabled())
        {
            getVibrator();
            if (vibrator.hasVibrator()) {
                stopVibration();
                LogFacade.log("VibrationManager:: startVibrationForAlert");

                if (MonitoringActivity.getInstance() != null) {
                    vibrator.vibrate(500);
                    handler = new Handler();

                }
            }
        }

    }

    public static void  startCountedVibration()
    {
        if(AppSettings.getInstance().isSilentVibrateOn())
        {
            getVibrator();
            if (vibrator.hasVibrator()) {
                stopVibration();
                LogFacade.log("VibrationManager:: startVibrationForAlert");

                if (MonitoringActivity.getInstance() != null) {
                    enabled = true;
                    handler = new Handler();
                    vibrationRunnable = new Runnable() {
                        // Counts ticks per Runnable instance: ticks 0, 1 and 2 vibrate, giving
                        // buzzes at about 1 s, 2 s and 3 s, and the fourth tick, at about 4 s,
                        // calls finishVibration.
                        int count = 0;

                        @Override
                        public void run() {
                            if (enabled) {
                                if (count < 3) {
                                    vibrator.vibrate(500);
                                    handler.postDelayed(vibrationRunnable, 1000); // Vibrate every 1 second
                                    count++;
                                } else {
                                    finishVibration();
                                }
                            }

                        }
                    };

                    handler.postDelayed(vibrationRunnable, 1000); // First vibration after 1 second
                }
            }
        }

    }

    public static void finishVibration()
    {
        stopVibration();
    }

    public static void restartVibration()
    {
        if(AppSettings.getInstance().isPhoneAlarmVibrationEnabled())
        {
            getVibrator();
            if (MonitoringActivity.getInstance() != null && vibrator.hasVibrator()) {
                // Like pulseVibration but with a 500 ms buzz; a queued repeating Runnable keeps
                // running.
                vibrator.cancel();
                vibrator.vibrate(500);
            }
        }
    }

}
