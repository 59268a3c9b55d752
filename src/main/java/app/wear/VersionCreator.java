package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads VersionParcel, where only field 2 carries data.
 */
public final class VersionCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int i = SafeParcelReader.validateObjectHeader(parcel);
    int j = 0;
    // Every other field id is skipped; if field 2 is missing the value stays 0.
    while (parcel.dataPosition() < i)
    {
      int k = SafeParcelReader.readHeader(parcel);
      if (SafeParcelReader.getFieldId(k) != 2)
      {
        SafeParcelReader.skipUnknownField(parcel, k);
      }
      else
      {
        j = SafeParcelReader.readInt(parcel, k);
        continue;
      }
    }
    // Checks that the read ended exactly at the object boundary.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new VersionParcel(j);
  }
  
  public final Object[] newArray(int size)
  {
    return new VersionParcel[size];
  }
}
