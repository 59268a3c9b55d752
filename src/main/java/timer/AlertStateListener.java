package timer;

/**
 * SosCountdownTimer calls cancelSosCountdown right after onAlertTriggered as well.
 */
public interface AlertStateListener {
    /** Enough button presses came inside the SOS window. */
    void onAlertTriggered();

    /** The SOS window is over. */
    void cancelSosCountdown();
}
