package timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** V.ALRT presses: enough inside the window fire the SOS, a window that runs out only ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SosCountdownTimerTest {
    int triggered, ended, locked, released;

    private final AlertStateListener sos = new AlertStateListener() {
        @Override
        public void onAlertTriggered() {
            triggered++;
        }

        @Override
        public void cancelSosCountdown() {
            ended++;
        }
    };

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pressesInsideTheWindowFireTheSos() {
        SosCountdownTimer timer = new SosCountdownTimer(2000, 1000, sos);
        timer.start();
        timer.extend();
        idle(1500);
        timer.extend();
        idle(1500);
        timer.extend();
        assertEquals(1, triggered);
        assertEquals(1, ended);
        idle(5000);
        assertEquals(1, ended);
    }

    @Test
    public void aWindowThatRunsOutEndsTheCountdownWithoutSos() {
        SosCountdownTimer timer = new SosCountdownTimer(2000, 1000, sos);
        timer.start();
        timer.extend();
        idle(2500);
        timer.extend();
        assertEquals(0, triggered);
        assertEquals(1, ended);
    }

    @Test
    public void theLockHoldsUntilItsTimeRunsOut() {
        LockCountdownTimer lock = new LockCountdownTimer(3000, 1000, new LockStateListener() {
            @Override
            public void lock() {
                locked++;
            }

            @Override
            public void releaseLock() {
                released++;
            }
        });
        lock.start();
        lock.extend();
        idle(2900);
        assertEquals(1, locked);
        assertEquals(0, released);
        idle(200);
        assertEquals(1, released);
    }

    @Test
    public void countdownKeepsTimeLeftAndRunningFlagAfterCancel() {
        final long[] ticks = {0};
        final boolean[] done = {false};
        CountdownTimer timer = new CountdownTimer(5000, 1000, new CountdownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks[0]++;
            }

            @Override
            public void onGpsPeriodEnded() {
                done[0] = true;
            }
        });
        timer.start();
        idle(2500);
        timer.cancel();
        assertEquals(true, timer.isRunning());
        assertEquals(true, timer.getRemainingMillis() > 2000 && timer.getRemainingMillis() <= 3000);
        timer.setRunning(false);
        timer.start();
        idle(6000);
        assertEquals(true, done[0]);
        assertEquals(false, timer.isRunning());
    }
}
