/*
 * Carries a WearableListener and a version across a parcel as safe-parcel fields 1 and 2, with the
 * listener sent as its binder. The package-private constructor rebuilds the holder from what
 * AmsEntityUpdateCreator reads, and the public one wraps a local listener with version 1.
 */
package app.wear;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class WearableListenerHolder extends AbstractSafeParcelable {

  /**
   * This creator reads field 1 as the version and field 2 as the binder, which matches
   * writeToParcel below.
   */
  public static final Parcelable.Creator<WearableListenerHolder> CREATOR = new AmsEntityUpdateCreator();

  private final int version;

  private final WearableListener listener;

  WearableListenerHolder(int version, IBinder iBinder) {
    this.version = version;
    if (iBinder != null) {
      // Same-process binders hand back the listener itself; others get a proxy.
      IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.wearable.internal.IWearableListener");
      this.listener = queryLocalInterface instanceof WearableListener ? (WearableListener)queryLocalInterface : new WearableListenerProxy(iBinder);
    } else {
      this.listener = null;
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int $start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, this.version);
    // A null listener is written as a null binder, which the reading side turns back into a null
    // listener.
    SafeParcelWriter.writeIBinder(dest, 2, this.listener == null ? null : this.listener.asBinder(), false);
    SafeParcelWriter.finishObjectHeader(dest, $start);
  }

  public WearableListenerHolder(WearableListener wearableListener) {
    this.version = 1;
    this.listener = wearableListener;
  }
}
