/*
 * Reads an AssetFileParcel from the field layout its writeToParcel produces and serves as that
 * class's CREATOR.
 */
package app.wear;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AssetFileParcelCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int version = 0;
    ParcelFileDescriptor parcelFileDescriptor = null;
    // Field 2 is the version and field 3 a nested ParcelFileDescriptor built with that type's
    // CREATOR; other ids are skipped, so an absent field leaves version 0 or a null descriptor.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          parcelFileDescriptor = SafeParcelReader.createParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
        }
      } else {
        version = SafeParcelReader.readInt(parcel, header);
      }
    }
    // Checks that the reader stopped exactly at the object's end offset.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new AssetFileParcel(version, parcelFileDescriptor);
  }


  @Override
  public final Object[] newArray(int size) {
    return new AssetFileParcel[size];
  }
}
