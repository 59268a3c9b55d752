package countdown;

/**
 * onCountdownFinished runs once when time runs out, never after the timer is cancelled.
 */
public interface CountdownCallback {
    void onCountdownTick();

    void onCountdownFinished();
}
