/*
 * Rebuilds a ConfigArrayParcel from SafeParcel data: field 2 is an int code and field 3 a typed
 * array of ConnectionConfiguration objects, each built by that class's own CREATOR.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.ConnectionConfiguration;

public final class ConfigArrayCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;
    // Held as Object and cast when the parcel is built; if field 3 never appears, the parcel gets
    // a null array.
    Object configs = null;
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
        configs = SafeParcelReader.createTypedArray(parcel, header, ConnectionConfiguration.CREATOR);
      }
    }
    // Fails when the fields did not end exactly at the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ConfigArrayParcel(code, (ConnectionConfiguration[])configs);
  }
  
  public final Object[] newArray(int size)
  {
    return new ConfigArrayParcel[size];
  }
}
