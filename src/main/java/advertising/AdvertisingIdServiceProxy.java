/*
 * Client side of the advertising identifier binder calls: each method sends a token-stamped
 * request through RemoteProxy under a fixed transaction code, 1 for the identifier and 2 for the
 * tracking flag, reads one value from the reply and recycles it.
 */
package advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that calls the advertising identifier service through a binder.
 */
public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {
    
    AdvertisingIdServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
    
    @Override
    public final boolean isLimitAdTrackingEnabled(final boolean limitAdTrackingEnabled) throws RemoteException {
        final Parcel request = this.newRequestParcel();
        ParcelHelper.writeBoolean(request, true);
        final Parcel response = this.transactAndRead(2, request);
        boolean limitTrackingEnabled = ParcelHelper.readBoolean(response);
        // The reply belongs to this method; the request was already recycled inside
        // transactAndRead.
        response.recycle();
        return limitTrackingEnabled;
    }
    
    @Override
    public final String getId() throws RemoteException {
        final Parcel response = this.transactAndRead(1, this.newRequestParcel());
        final String id = response.readString();
        response.recycle();
        return id;
    }
    
}
