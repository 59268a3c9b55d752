/*
 * Rebuilds an EventBatch from SafeParcel data: field 2 gives the count, field 3 the timestamp, and
 * field 4 a list whose elements are built by BatchEvent.CREATOR.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class EventBatchCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    long timestamp = 0L;
    // Remains null when field 4 is missing, so the EventBatch then holds a null list rather than
    // an empty one.
    ArrayList events = null;
    int count = 0;
    // Other ids are skipped, leaving count and timestamp at 0 when their fields are absent.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 2: 
        count = SafeParcelReader.readInt(parcel, header);
        break;
      case 3: 
        timestamp = SafeParcelReader.readLong(parcel, header);
        break;
      case 4: 
        events = SafeParcelReader.createTypedList(parcel, header, BatchEvent.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new EventBatch(count, timestamp, events);
  }
  
  public final Object[] newArray(int size)
  {
    return new EventBatch[size];
  }
}
