package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.ConnectionConfiguration;

/**
 * Reads ConfigParcel: int field 2 and a ConnectionConfiguration in field 3.
 */
public final class ConfigParcelCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    ConnectionConfiguration connectionConfiguration = null;
    
    int i = SafeParcelReader.validateObjectHeader(parcel);
    int j = 0;
    // Unknown ids are skipped; a missing field 3 leaves the config null and a missing field 2
    // leaves the code 0.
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
        connectionConfiguration = (ConnectionConfiguration)SafeParcelReader.createParcelable(parcel, k, ConnectionConfiguration.CREATOR);
      }
    }
    // Throws if the read overran the object's declared end.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new ConfigParcel(j, connectionConfiguration);
  }
  
  public final Object[] newArray(int size)
  {
    return new ConfigParcel[size];
  }
}
