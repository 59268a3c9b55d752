/*
 * Rebuilds an ErrorCodeParcel from SafeParcel data, keeping only field 2 as the error code and
 * skipping every other field id.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ErrorCodeCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int errorCode = 0;
    // With no field 2 the code stays 0; if field 2 appears twice, the last one wins.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(header) != 2)
      {
        SafeParcelReader.skipUnknownField(parcel, header);
      }
      else
      {
        errorCode = SafeParcelReader.readInt(parcel, header);
        continue;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ErrorCodeParcel(errorCode);
  }
  
  public final Object[] newArray(int size)
  {
    return new ErrorCodeParcel[size];
  }
}
