/*
 * Raises a no-motion callback once the device stays still for a set number of minutes.
 * startDetection sets the listener, threshold and timeout, then posts the timer; each
 * accelerometer reading above the threshold reposts it, at most once per five seconds. Resets and
 * triggers happen only while the no-motion setting is on, and release cancels pending callbacks so
 * later resets do nothing.
 */
package app.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.alert.LogFacade;
import app.prefs.AppSettings;

public class MotionDetector implements SensorEventListener {

    private Handler handler;
    private Runnable noMotionRunnable;
    private MotionListener listener;
    private long timeoutMillis;
    /**
     * Static, so it is shared by all detectors and overwritten by each startDetection call.
     */
    private static float threshold = 1.03f;  // Acceleration magnitude threshold, in g
    private long lastTriggerTime = 0;
    final public String logTag = "MotionDetector:: ";
    Context context;
    private int secondsPerMinute = 60 ;
    private int millisPerSecond = 1000 ;

    /**
     * HIGH gives 1.1 g, MEDIUM 1.5 and any other value 2.0; case is ignored, and a null level
     * throws.
     */
    private float sensitivityFromLevel(String level){
        float sensitivity ;

        if(level.equalsIgnoreCase("HIGH"))
            sensitivity = 1.1f ;
        else if (level.equalsIgnoreCase("MEDIUM"))
            sensitivity = 1.5f ;
        else
            sensitivity = 2.0f ;

        return sensitivity ;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(noMotionRunnable);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(listener != null) {
            float x = event.values[0] ;
            float y = event.values[1] ;
            float z = event.values[2] ;
            // Normalize to g
            x /= SensorManager.GRAVITY_EARTH;
            y /= SensorManager.GRAVITY_EARTH;
            z /= SensorManager.GRAVITY_EARTH;
            // At rest this is about 1 g: a reading of (0, 0, 9.81) gives 1.0, which is below even
            // HIGH's 1.1.
            float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
            if (magnitude > threshold && AppSettings.getInstance().isPhoneNoMotionEnabled()) {
                long currentTime = System.currentTimeMillis();
                // Drops triggers that come within 5000 ms of the last accepted one.
                if (lastTriggerTime + 5000 > currentTime) {
                    return;
                }
                 lastTriggerTime = currentTime;
                resetTimer();
            }
        }
    }

    public void resetTimer() {
        if (handler != null && AppSettings.getInstance().isPhoneNoMotionEnabled()) {
            handler.removeCallbacks(noMotionRunnable);
            // Removing first keeps only one no-motion callback pending.
            handler.postDelayed(noMotionRunnable, timeoutMillis);
        }
    }

    public void startTimer() {
        // A no-argument Handler runs on the calling thread's Looper.
        if (handler == null) handler = new Handler();
        noMotionRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener must be set before this fires, as startDetection does.
                listener.onNoMotionDetected();
                LogFacade.log(logTag + " NoMotionDetected");
                //Stop it after no more than one call
                handler.removeCallbacks(noMotionRunnable);
            }
        };
        handler.postDelayed(noMotionRunnable, timeoutMillis);
    }


    public void startDetection(long timeoutMinutes, Context context, String level, MotionListener motionListener) {
        listener = motionListener;
        handler = new Handler();
        this.context = context;

        threshold = sensitivityFromLevel(level) ;

        // For example, 5 minutes gives 5 × 60 × 1000 = 300000 ms.
        timeoutMillis = timeoutMinutes * secondsPerMinute * millisPerSecond;

        startTimer();
    }
}
