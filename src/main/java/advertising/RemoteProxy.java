/*
 * Base for binder proxies: holds the remote binder and its descriptor, builds descriptor-stamped
 * request parcels and runs one synchronous transaction per call. Subclasses pass each request from
 * newRequestParcel to transactAndRead, which recycles it, and must recycle the reply it returns.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    
    private final IBinder binder;
    private final String descriptor;
    
    protected RemoteProxy(final IBinder binder, final String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }
    
    protected final Parcel newRequestParcel() {
        final Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }
    
    protected final Parcel transactAndRead(final int code, final Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply, before any value is
            // read.
            reply.readException();
        } catch (RuntimeException exception) {
            reply.recycle();
            throw exception;
        } finally {
            data.recycle();
        }
        return reply;
    }
    
    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
