/*
 * Reads a CapabilityInfo from safe-parcel field 2, the name, and field 3, a typed list of Node
 * built with Node.CREATOR, skipping other ids and checking that the reader ends at the object's
 * end offset.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class CapabilityInfoCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // The raw ArrayList takes the untyped result of createTypedList; both locals stay null if
    // their field is absent, and the constructor then receives null.
    ArrayList nodes = null;
    String name = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          nodes = SafeParcelReader.createTypedList(parcel, header, Node.CREATOR);
        }
      } else {
        name = SafeParcelReader.createString(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new CapabilityInfo(name, nodes);
  }

  @Override
  public final Object[] newArray(int size) {
    return new CapabilityInfo[size];
  }
}
