package u1;

import android.util.Log;

/**
 * The watch's log.
 */
public class Logger {
    public static void log(String tag, String message) {
        // Logs at debug level under the caller's tag.
        Log.d(tag, message);
    }
}
