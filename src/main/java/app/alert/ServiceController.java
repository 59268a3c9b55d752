package app.alert;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Follows the mobile signal between start() and stop(); getSignalStrength() gives its last level,
 * 0 (none) to 4 (full).
 */
public class ServiceController extends PhoneStateListener {
    /**
     * Static, so the last level is shared and stays after stop(). It reads 0 until the first
     * report.
     */
    private static int signalLevel = 0;
    private final TelephonyManager telephonyManager;

    public ServiceController(Activity activity) {
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void start() {
        // Each start() should be paired with stop(). Until stop(), the telephony service keeps
        // calling back into this object.
        telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void stop() {
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // getLevel() gives 0 to 4, matching the range getSignalStrength promises.
        signalLevel = signalStrength.getLevel();
    }

    public static int getSignalStrength() {
        return signalLevel;
    }
}
