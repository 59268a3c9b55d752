package r1;

/**
 * Told by the watch's AlertHandler when a pending alert's countdown has run out.
 */
public interface StateListener {
    /**
     * AlertHandler calls this on the main thread, through its main-looper Handler.
     */
    void onAlertTimeout();
}
