/*
 * Rebuilds a StatusCodeParcel from SafeParcel data, keeping only field 2 as the status code and
 * skipping every other field id.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCodeCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int statusCode = 0;
    // Without field 2 the code stays 0; a repeated field 2 leaves its last value.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(header) != 2)
      {
        SafeParcelReader.skipUnknownField(parcel, header);
      }
      else
      {
        statusCode = SafeParcelReader.readInt(parcel, header);
        continue;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StatusCodeParcel(statusCode);
  }
  
  public final Object[] newArray(int size)
  {
    return new StatusCodeParcel[size];
  }
}
