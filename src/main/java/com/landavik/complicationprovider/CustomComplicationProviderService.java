package com.landavik.complicationprovider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The watch-face complication of the watch app. MessageListenerService asks for its update when a
 * pending alert runs out; the complication library that would bind it is not part of this build.
 */
public class CustomComplicationProviderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // onBind always returns null, so a client that binds gets no interface.
        return null;
    }
}
