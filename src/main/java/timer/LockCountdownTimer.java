package timer;

import android.os.CountDownTimer;

/**
 * Locks the button from start() until the time has run out.
 */
public class LockCountdownTimer {
    private final LockStateListener listener;
    private final CountDownTimer window;

    public LockCountdownTimer(long millisInFuture, long countDownInterval, final LockStateListener listener) {
        this.listener = listener;
        window = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                listener.releaseLock();
            }
        };
    }

    public void start() {
        // lock() runs before the timer starts. extend() does not call it again.
        listener.lock();
        window.start();
    }

    /** Starts the lock time over. */
    public void extend() {
        window.cancel();
        window.start();
    }

    public void cancel() {
        // Cancelling never calls releaseLock(). The lock stays on until a later run finishes.
        window.cancel();
    }
}
