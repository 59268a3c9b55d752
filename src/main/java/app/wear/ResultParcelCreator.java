/*
 * Reads a ResultParcel from a safe-parcel object whose field 2 is its int code.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultParcelCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;
    // Other ids are skipped, so an object that lacks field 2 yields code 0; the reader must still
    // end exactly at the object's end offset.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(header) != 2) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        code = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ResultParcel(code);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ResultParcel[size];
  }
}
