package timer;

/**
 * Called from CallbackTimer.onFinish, on the thread that created the timer.
 */
public interface TimerCallback {
    void onTimerFinished();
}
