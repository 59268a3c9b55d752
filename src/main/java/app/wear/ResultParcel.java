/*
 * Wraps one int code as safe-parcel field 2; ResultParcelCreator reads it back, and
 * WearableCallbacksStub delivers it to onResult for transaction code 27.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class ResultParcel extends AbstractSafeParcelable {

  public static final Parcelable.Creator<ResultParcel> CREATOR = new ResultParcelCreator();

  public final int code;

  public ResultParcel(int code) {
    this.code = code;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int $start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 2, this.code);
    SafeParcelWriter.finishObjectHeader(dest, $start);
  }
}
