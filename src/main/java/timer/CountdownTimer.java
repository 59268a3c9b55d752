package timer;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that remembers the time left and whether it was started. cancel() leaves the
 * running flag alone; callers clear it with setRunning(false).
 */
public class CountdownTimer {
    private final CountDownTimer timer;
    private boolean running = false;
    private long remainingMillis;

    public CountdownTimer(long millisInFuture, long countDownInterval, final CountdownListener listener) {
        // Until the first tick, the full time counts as remaining.
        remainingMillis = millisInFuture;
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Set to zero here, because the last onTick may have reported time still left.
                remainingMillis = 0;
                running = false;
                listener.onFinish();
            }
        };
    }

    public void start() {
        running = true;
        // Starting again counts from the full millisInFuture, not from remainingMillis.
        timer.start();
    }

    public void cancel() {
        // remainingMillis keeps the last tick's value, so it gives the time left at cancellation
        // to within one interval.
        timer.cancel();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }
}
