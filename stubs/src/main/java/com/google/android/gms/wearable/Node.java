// Stand-in for the Wear data layer of Google Play services (needs the Play services app and a paired
// watch): the two nodes, "phone" and "watch", always connected to each other. A service runs on the
// node its manifest <meta-data android:name="wearable.node"> names; anything else runs on the phone.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Node {

    static final Node PHONE = new Node("phone");
    static final Node WATCH = new Node("watch");

    private final String id;

    private Node(String id) {
        this.id = id;
    }

    static Node byId(String id) {
        return PHONE.id.equals(id) ? PHONE : WATCH.id.equals(id) ? WATCH : null;
    }

    static Node of(Bundle metaData) {
        return metaData != null && WATCH.id.equals(metaData.getString("wearable.node")) ? WATCH : PHONE;
    }

    static Node of(Context context) {
        try {
            return of(context.getPackageManager().getServiceInfo(new ComponentName(context, context.getClass()),
                    PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            return PHONE;
        }
    }

    Node other() {
        return this == PHONE ? WATCH : PHONE;
    }

    public String getId() {
        return id;
    }

    /**
     * Always true here; in Play services it depends on the connection.
     */
    public boolean isNearby() {
        return true;
    }
}
