/*
 * Rebuilds a CodeTwoFlagsParcel from SafeParcel data, reading field 2 as the code and fields 3 and
 * 4 as two booleans, then checking that reading stopped exactly at the object's end.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CodeTwoFlagsCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    boolean secondFlag = false;
    boolean firstFlag = false;
    int code = 0;
    // Any other id is skipped; missing fields stay 0 or false, and a repeated id overwrites the
    // earlier value.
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
        firstFlag = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 4: 
        secondFlag = SafeParcelReader.readBoolean(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // firstFlag fills the enabled slot and secondFlag the verbose slot.
    return new CodeTwoFlagsParcel(code, firstFlag, secondFlag);
  }
  
  public final Object[] newArray(int size)
  {
    return new CodeTwoFlagsParcel[size];
  }
}
