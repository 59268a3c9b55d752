/*
 * Builds a ResultCodeParcel from a safe-parcel object, taking its int code from field 2, the same
 * layout that ResultParcelCreator reads.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusParcelCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;
    // Ids other than 2 are skipped, and a missing field 2 leaves the code at 0.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(header) != 2) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        code = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ResultCodeParcel(code);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ResultCodeParcel[size];
  }
}
