/*
 * Adapts the library's connection callbacks to the helper's listener interface, passing connect
 * and suspend events through unchanged along with their bundle and cause.
 */
package app.apiresult;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;

final class ConnectionCallbacksAdapter implements ConnectionHelper.ConnectionListener {

    /**
     * Receives every forwarded event; neither method checks it for null.
     */
    private final ConnectionCallbacks connectionCallbacks;

    ConnectionCallbacksAdapter(ConnectionCallbacks connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.connectionCallbacks.onConnected(bundle);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.connectionCallbacks.onConnectionSuspended(cause);
    }
}
