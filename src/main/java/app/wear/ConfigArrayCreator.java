package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.ConnectionConfiguration;

/**
 * Reads ConfigArrayParcel: int field 2, typed array field 3.
 */
public final class ConfigArrayCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int i = SafeParcelReader.validateObjectHeader(parcel);
    int j = 0;
    Object configs = null;
    // A missing field 3 leaves configs null; unknown ids are skipped.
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
        configs = SafeParcelReader.createTypedArray(parcel, k, ConnectionConfiguration.CREATOR);
      }
    }
    // Checks that the read ended at the object boundary.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new ConfigArrayParcel(j, (ConnectionConfiguration[])configs);
  }
  
  public final Object[] newArray(int size)
  {
    return new ConfigArrayParcel[size];
  }
}
