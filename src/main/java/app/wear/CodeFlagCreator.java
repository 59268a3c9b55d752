/*
 * Rebuilds a CodeFlagParcel from SafeParcel data by walking the field headers up to the object's
 * end, reading field 2 as an int code and field 3 as a boolean flag.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CodeFlagCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    boolean flag = false;
    int code = 0;
    // Unknown ids are skipped and absent fields keep their defaults, so an empty object yields
    // code 0 and flag false; a repeated id keeps its last value.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 2: 
        code = SafeParcelReader.readInt(parcel, header);
        break;
      case 3: 
        flag = SafeParcelReader.readBoolean(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new CodeFlagParcel(code, flag);
  }
  
  public final Object[] newArray(int size)
  {
    return new CodeFlagParcel[size];
  }
}
