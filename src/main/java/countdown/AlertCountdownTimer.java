package countdown;

import android.os.CountDownTimer;

/**
 * Counts down a pending alert and reports each tick and the end.
 */
public class AlertCountdownTimer extends CountDownTimer {
    private final CountdownCallback callback;

    public AlertCountdownTimer(long millisInFuture, long countDownInterval, CountdownCallback callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The time left is dropped, so a callback keeps its own count. A null callback fails only
        // at the first tick.
        callback.onCountdownTick();
    }

    @Override
    public void onFinish() {
        callback.onCountdownFinished();
    }
}
