/*
 * Rebuilds a WearableListenerHolder from a safe-parcel object, where field 1 is an int version and
 * field 2 a binder; WearableListenerHolder uses this class as its CREATOR.
 */
package app.wear;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AmsEntityUpdateCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int version = 0;
    IBinder iBinder = null;
    // Fields are read until the object's end offset and unknown ids are skipped; missing fields
    // leave version 0 and a null binder, which the holder turns into a null listener.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          iBinder = SafeParcelReader.readIBinder(parcel, header);
        }
      } else {
        version = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new WearableListenerHolder(version, iBinder);
  }

  @Override
  public final Object[] newArray(int size) {
    return new WearableListenerHolder[size];
  }
}
