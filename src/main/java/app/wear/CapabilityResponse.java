/*
 * Carries an int status code and a CapabilityInfo as safe-parcel fields 2 and 3, which
 * CapabilityResponseCreator reads back.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

/**
 * A status code paired with a {@link CapabilityInfo}.
 */
public final class CapabilityResponse extends AbstractSafeParcelable {

  public static final Parcelable.Creator<CapabilityResponse> CREATOR = new CapabilityResponseCreator();

  public final int statusCode;

  public final CapabilityInfo info;

  public CapabilityResponse(int statusCode, CapabilityInfo info) {
    this.statusCode = statusCode;
    this.info = info;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int $start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 2, statusCode);
    // The info is written as a nested parcelable through its own writeToParcel, so its fields 2
    // and 3 sit inside this object's field 3.
    SafeParcelWriter.writeParcelable(dest, 3, info, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, $start);
  }
}
