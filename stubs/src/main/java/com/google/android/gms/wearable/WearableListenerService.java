// Stand-in for the Wear data layer of Google Play services: a started service that hands a message
// MessageClient sent (action com.google.android.gms.wearable.MESSAGE_RECEIVED) to onMessageReceived.
// The two nodes stay connected, so onCapabilityChanged and onConnectedNodes are not called.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null, so binding fails; Play services binds this service instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MessageClient.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            onMessageReceived(new MessageEvent(intent.getStringExtra("path"), intent.getByteArrayExtra("data")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }
}
