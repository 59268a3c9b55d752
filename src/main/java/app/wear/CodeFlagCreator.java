package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads CodeFlagParcel: int field 2, boolean field 3.
 */
public final class CodeFlagCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int i = SafeParcelReader.validateObjectHeader(parcel);
    boolean flag = false;
    int j = 0;
    // Unknown ids are skipped; missing fields default to 0 and false.
    while (parcel.dataPosition() < i)
    {
      int k = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(k))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, k);
        break;
      case 2: 
        j = SafeParcelReader.readInt(parcel, k);
        break;
      case 3: 
        flag = SafeParcelReader.readBoolean(parcel, k);
      }
    }
    // Throws if the data overran the declared object size.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new CodeFlagParcel(j, flag);
  }
  
  public final Object[] newArray(int size)
  {
    return new CodeFlagParcel[size];
  }
}
