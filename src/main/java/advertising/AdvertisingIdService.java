package advertising;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the advertising identifier service.
 */
public interface AdvertisingIdService extends IInterface {
    
    /**
     * The argument is not sent as given; the proxy always writes true.
     */
    boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException;
    
    String getId() throws RemoteException;
    
}
