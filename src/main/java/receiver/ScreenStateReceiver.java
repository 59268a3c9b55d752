package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Registered for SCREEN_ON, SCREEN_OFF and USER_PRESENT. Each screen on or off is a power key
 * press; PRESSES presses within WINDOW_MILLIS of the first make one onPowerKeyPressed(). Unlocking
 * the phone (USER_PRESENT) starts the count over.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    public interface Listener {
        void onPowerKeyPressed();
    }

    static final int PRESSES = 3;
    static final long WINDOW_MILLIS = 3000;
    private final Listener listener;
    private int presses = 0;
    private long firstPressAt;

    public ScreenStateReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            presses = 0;
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            // elapsedRealtime keeps counting while the device sleeps, so a screen-off pause still
            // counts toward the window.
            long now = SystemClock.elapsedRealtime();
            // A new series starts on the first press, or once more than WINDOW_MILLIS have passed
            // since the series began. Presses at 0, 1000 and 3500 ms leave a count of 1.
            if (presses == 0 || now - firstPressAt > WINDOW_MILLIS) {
                presses = 0;
                firstPressAt = now;
            }
            // The count resets after firing, so a fourth quick press begins a new series.
            if (++presses == PRESSES) {
                presses = 0;
                listener.onPowerKeyPressed();
            }
        }
    }
}
