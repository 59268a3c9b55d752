package r1;

/**
 * Shows the watch's link to the phone.
 */
public interface ForegroundHelper {
    /**
     * One method per link state. Each names the state to show.
     */
    void showSearching();

    void showNoNode();

    void showConnected();

    void showDisconnected();
}
