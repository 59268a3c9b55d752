/*
 * Turns a binder into the advertising identifier interface: null gives null, an object in the same
 * process registered under the descriptor is returned directly, and anything else is wrapped in
 * AdvertisingIdServiceProxy so calls go through transactions.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub for the advertising identifier service; turns a binder into the service interface.
 */
public abstract class AdvertisingIdServiceStub extends BaseStub implements AdvertisingIdService {
    
    public static AdvertisingIdService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        
        final IInterface candidate = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (candidate instanceof AdvertisingIdService) {
            return (AdvertisingIdService) candidate;
        }
        return new AdvertisingIdServiceProxy(binder);
    }
}
