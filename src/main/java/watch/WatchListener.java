package watch;

/**
 * Told by UartService when the watch is no longer nearby.
 */
public interface WatchListener {
    /**
     * One way only: this contract has no call for the watch coming back.
     */
    void onWatchDisconnected();
}
