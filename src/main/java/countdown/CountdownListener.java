package countdown;

/**
 * Shows the seconds left of a pending fall or no-motion countdown.
 */
public interface CountdownListener {
    /**
     * Whole seconds, not the milliseconds CountDownTimer reports.
     */
    void onCountdownUpdate(int seconds);
}
