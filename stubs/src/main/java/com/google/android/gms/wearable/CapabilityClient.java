// Stand-in for the Wear data layer of Google Play services: a capability lookup names the node on the
// other side of the caller's (both apps advertise the capability they look up). The two nodes stay
// connected, so registered listeners are never told of a change.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityClient {

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private static final Set<OnCapabilityChangedListener> listeners = ConcurrentHashMap.newKeySet();

    private final Context context;

    CapabilityClient(Context context) {
        this.context = context;
    }

    /**
     * Ignores both arguments and always gives the other node, unlike Play services.
     */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(new CapabilityInfo(Collections.singleton(Node.of(context).other())));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
