package u1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import r1.StateListener;

/**
 * The watch's view of a pending alert: a countdown the phone sends ("Count_down" seconds) runs
 * here too, and its end is reported with onAlertTimeout. An acknowledge, a monitor stop or
 * resetAlert() ends it early.
 */
public class AlertHandler {
    private final StateListener listener;
    /**
     * Posting to the main looper runs onAlertTimeout on the main thread, whatever thread delivers
     * messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            listener.onAlertTimeout();
        }
    };

    public AlertHandler(Context context, StateListener listener) {
        this.listener = listener;
    }

    public void handleMessage(String path, byte[] data) {
        if (path.equals("/PENDING-COUNT") || path.equals("/ACTION-PENDING-ALERT-RECEIVED")) {
            try {
                // "Count_down" is read as a string of whole seconds. "30" times out after 30000
                // ms.
                long seconds = Long.parseLong(new JSONObject(new String(data)).getString("Count_down"));
                // A new countdown replaces a pending one instead of running beside it.
                resetAlert();
                handler.postDelayed(timeout, seconds * 1000);
            } catch (Exception e) {
                // Bad JSON, a missing key or a non-number leave any pending countdown running,
                // because reset comes after parsing.
                Logger.log("AlertHandler", "pending alert without a countdown: " + e);
            }
        } else if (path.equals("/ACTION-ACKNOWLEDGE-RECEIVED") || path.equals("/MONITOR-STOP")) {
            resetAlert();
        }
    }

    public void resetAlert() {
        handler.removeCallbacks(timeout);
    }
}
