package listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.alert.PowerUtils;

/**
 * Registered for ACTION_POWER_SAVE_MODE_CHANGED: tells its listener when power saving is switched on.
 */
public class PowerSaveReceiver extends BroadcastReceiver {

    public interface Listener {
        void onPowerSaveModeDetected();
    }

    private final Listener listener;

    public PowerSaveReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a switch to power saving is reported. Turning it off, or any other action, is
        // ignored.
        if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction()) && PowerUtils.isPowerSaveEnabled(context)) {
            listener.onPowerSaveModeDetected();
        }
    }
}
