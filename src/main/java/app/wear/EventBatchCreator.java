package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Reads EventBatch: int 2, long 3, typed list 4.
 */
public final class EventBatchCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int i = SafeParcelReader.validateObjectHeader(parcel);
    long l = 0L;
    ArrayList events = null;
    int j = 0;
    // If field 4 is absent, the events list stays null rather than empty.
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
        l = SafeParcelReader.readLong(parcel, k);
        break;
      case 4: 
        events = SafeParcelReader.createTypedList(parcel, k, BatchEvent.CREATOR);
      }
    }
    // Throws when the read overran the declared object end.
    SafeParcelReader.ensureAtEnd(parcel, i);
    return new EventBatch(j, l, events);
  }
  
  public final Object[] newArray(int size)
  {
    return new EventBatch[size];
  }
}
