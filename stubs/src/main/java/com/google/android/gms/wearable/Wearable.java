// Stand-in for the Wear data layer of Google Play services: the clients, acting for the node the
// given context runs on.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(context);
    }
}
