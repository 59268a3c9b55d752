/*
 * Reads a CapabilityResponse from the layout its writeToParcel produces: field 2 is the status
 * code and field 3 a nested CapabilityInfo decoded by CapabilityInfo.CREATOR.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CapabilityResponseCreator implements Parcelable.Creator {


  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int statusCode = 0;
    CapabilityInfo capabilityInfo = null;
    // Unknown ids are skipped, and absent fields leave status 0 and a null info; the final check
    // requires the reader to stop at the object's end.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          capabilityInfo = SafeParcelReader.createParcelable(parcel, header, CapabilityInfo.CREATOR);
        }
      } else {
        statusCode = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new CapabilityResponse(statusCode, capabilityInfo);
  }

  @Override
  public final Object[] newArray(int size) {
    return new CapabilityResponse[size];
  }


}
