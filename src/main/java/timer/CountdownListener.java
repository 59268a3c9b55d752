package timer;

/**
 * CountdownTimer calls onFinish after setting its remaining time to 0 and clearing running.
 */
public interface CountdownListener {
    void onTick(long millisUntilFinished);

    /** The countdown ran to its end. */
    void onFinish();
}
