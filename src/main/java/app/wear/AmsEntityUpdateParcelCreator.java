/*
 * Reads an AmsEntityUpdate back from the safe-parcel layout its writeToParcel produces, taking
 * fields in any order until the object's end offset.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AmsEntityUpdateParcelCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String value = null;
    byte entityId = 0;
    byte attributeId = 0;
    // Field 2 fills entityId, 3 fills attributeId and 4 fills value, and other ids are skipped. A
    // field that never appears stays 0 or null, so a missing field 4 yields an update with a null
    // value.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId == 2) {
        entityId = SafeParcelReader.readByte(parcel, header);
      } else if (fieldId == 3) {
        attributeId = SafeParcelReader.readByte(parcel, header);
      } else if (fieldId != 4) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        value = SafeParcelReader.createString(parcel, header);
      }
    }
    // Checks that the read position landed exactly on the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new AmsEntityUpdate(entityId, attributeId, value);
  }

  @Override
  public final Object[] newArray(int size) {
    return new AmsEntityUpdate[size];
  }
}
