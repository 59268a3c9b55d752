package timer;

import android.os.CountDownTimer;

/**
 * Calls its TimerCallback once the time has run out.
 */
public class CallbackTimer extends CountDownTimer {
    private final TimerCallback callback;

    public CallbackTimer(long millisInFuture, long countDownInterval, TimerCallback callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // Runs on the looper of the thread that created the timer. A cancelled timer never gets
        // here.
        callback.onTimerFinished();
    }
}
