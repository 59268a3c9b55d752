package app.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Registered for PROVIDERS_CHANGED_ACTION: tells its listener when location has been switched off.
 */
public class LocationReceiver extends BroadcastReceiver {

    public interface LocationListener {
        /**
         * As sent from this receiver, locationOff is always true.
         */
        void onDismiss(boolean locationOff);
    }

    private final LocationListener listener;

    public LocationReceiver(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A provider change that leaves location on is ignored, so the listener hears only about
        // location being switched off.
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) && !AndroidUtility.isLocationEnabled(context)) {
            listener.onDismiss(true);
        }
    }
}
