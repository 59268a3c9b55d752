package timer;

import android.os.CountDownTimer;

/**
 * The V.ALRT SOS window: each press counts and opens the window again; SOS_PRESSES presses fire
 * the SOS, and a window that runs out ends the countdown.
 */
public class SosCountdownTimer {
    static final int SOS_PRESSES = 3;
    private final AlertStateListener listener;
    private final CountDownTimer window;
    private int presses = 0;

    public SosCountdownTimer(long millisInFuture, long countDownInterval, final AlertStateListener listener) {
        this.listener = listener;
        window = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                listener.cancelSosCountdown();
            }
        };
    }

    public void start() {
        // start() counts no press. Only extend() does.
        window.start();
    }

    public void extend() {
        window.cancel();
        // presses is never reset. Once SOS_PRESSES is reached, every later extend() triggers
        // again.
        if (++presses >= SOS_PRESSES) {
            listener.onAlertTriggered();
            // The window stays cancelled here, so its onFinish cannot call cancelSosCountdown a
            // second time.
            listener.cancelSosCountdown();
        } else {
            window.start();
        }
    }

    public void cancel() {
        window.cancel();
    }
}
