package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads StatusCodeParcel, where only field 2 carries data.
 */
public final class StatusCodeCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int i = SafeParcelReader.validateObjectHeader(parcel);
    int j = 0;
    // Other ids are skipped; if field 2 is missing the value stays 0.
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
    // Throws when the read passed the object's end.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new StatusCodeParcel(j);
  }
  
  public final Object[] newArray(int size)
  {
    return new StatusCodeParcel[size];
  }
}
