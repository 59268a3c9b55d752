package receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import listeners.PowerSaveReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenStateReceiverTest {
    int pressed;
    private final ScreenStateReceiver receiver = new ScreenStateReceiver(() -> pressed++);

    private void send(String action) {
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(action));
    }

    @Test
    public void threeQuickPowerPressesMakeOneKeyPress() {
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        assertEquals(0, pressed);
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, pressed);
        send(Intent.ACTION_SCREEN_ON);
        assertEquals(1, pressed);
    }

    @Test
    public void unlockingOrWaitingStartsTheCountOver() {
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        send(Intent.ACTION_USER_PRESENT);
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, pressed);
        send(Intent.ACTION_SCREEN_ON);
        SystemClock.sleep(ScreenStateReceiver.WINDOW_MILLIS + 1);
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, pressed);
    }

    @Test
    public void powerSaveIsReportedOnlyWhenSwitchedOn() {
        Application app = RuntimeEnvironment.getApplication();
        PowerSaveReceiver powerSave = new PowerSaveReceiver(() -> pressed++);
        Intent changed = new Intent(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsPowerSaveMode(false);
        powerSave.onReceive(app, changed);
        assertEquals(0, pressed);
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsPowerSaveMode(true);
        powerSave.onReceive(app, changed);
        assertEquals(1, pressed);
    }
}
