/*
 * Rebuilds a StringTripleParcel from SafeParcel data, reading fields 2, 3 and 4 as strings and
 * passing them to its constructor in that order.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringTripleCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    String third = null;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String second = null;
    String first = null;
    // Missing fields stay null, unknown ids are skipped, and a repeated id keeps its last string.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 2: 
        first = SafeParcelReader.createString(parcel, header);
        break;
      case 3: 
        second = SafeParcelReader.createString(parcel, header);
        break;
      case 4: 
        third = SafeParcelReader.createString(parcel, header);
      }
    }
    // Fails if the fields did not end exactly at the object's end, before the parcel is built.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StringTripleParcel(first, second, third);
  }
  
  public final Object[] newArray(int size)
  {
    return new StringTripleParcel[size];
  }
}
