/*
 * Rebuilds a VersionParcel from SafeParcel data, keeping only field 2 as the version and skipping
 * every other field id.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class VersionCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int version = 0;
    // Without field 2 the version stays 0; if field 2 appears twice, the last one wins.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(header) != 2)
      {
        SafeParcelReader.skipUnknownField(parcel, header);
      }
      else
      {
        version = SafeParcelReader.readInt(parcel, header);
        continue;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new VersionParcel(version);
  }
  
  public final Object[] newArray(int size)
  {
    return new VersionParcel[size];
  }
}
