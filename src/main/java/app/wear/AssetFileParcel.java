/*
 * Pairs an int version with an optional file descriptor and writes them as a safe-parcel object,
 * the version as field 2 and the descriptor as field 3; AssetFileParcelCreator reads them back.
 */
package app.wear;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import javax.annotation.Nullable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class AssetFileParcel extends AbstractSafeParcelable {

  public static final Parcelable.Creator<AssetFileParcel> CREATOR = new AssetFileParcelCreator();

  public final int version;

  @Nullable
  public final ParcelFileDescriptor fileDescriptor;

  public AssetFileParcel(int version, ParcelFileDescriptor parcelFileDescriptor) {
    this.version = version;
    this.fileDescriptor = parcelFileDescriptor;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 2, this.version);
    // The caller's flags pass through to the descriptor's own parcel write, and the field's
    // annotation allows the descriptor to be null.
    SafeParcelWriter.writeParcelable(dest, 3, this.fileDescriptor, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, start);
  }
}
