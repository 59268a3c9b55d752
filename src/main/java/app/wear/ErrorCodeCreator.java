package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ErrorCodeCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int i = SafeParcelReader.validateObjectHeader(parcel);
    int j = 0;
    // Other ids are skipped; a missing field 2 gives 0.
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
    // Throws on overrun of the object's declared end.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new ErrorCodeParcel(j);
  }
  
  public final Object[] newArray(int size)
  {
    return new ErrorCodeParcel[size];
  }
}
