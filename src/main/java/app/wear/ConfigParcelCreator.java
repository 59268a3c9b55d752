/*
 * Rebuilds a ConfigParcel from SafeParcel data, reading field 2 as the int code and field 3 as a
 * nested ConnectionConfiguration created through that class's CREATOR.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.ConnectionConfiguration;

public final class ConfigParcelCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    // Stays null when field 3 is absent, so the resulting ConfigParcel may hold a null
    // configuration.
    ConnectionConfiguration connectionConfiguration = null;
    
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;
    // Fields are taken in whatever order they arrive, and unknown ids are skipped so extra fields
    // do not break parsing.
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
        connectionConfiguration = (ConnectionConfiguration)SafeParcelReader.createParcelable(parcel, header, ConnectionConfiguration.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ConfigParcel(code, connectionConfiguration);
  }
  
  public final Object[] newArray(int size)
  {
    return new ConfigParcel[size];
  }
}
