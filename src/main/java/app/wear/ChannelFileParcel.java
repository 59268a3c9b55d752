/*
 * Pairs an int version with an optional file descriptor, written as safe-parcel fields 2 and 3,
 * with ChannelFileParcelCreator as its CREATOR.
 */
package app.wear;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import javax.annotation.Nullable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class ChannelFileParcel extends AbstractSafeParcelable {

  public static final Parcelable.Creator<ChannelFileParcel> CREATOR = new ChannelFileParcelCreator();

  public final int version;

  @Nullable
  public final ParcelFileDescriptor fileDescriptor;

  public ChannelFileParcel(int version, ParcelFileDescriptor parcelFileDescriptor) {
    this.version = version;
    this.fileDescriptor = parcelFileDescriptor;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Flags pass through to the descriptor's own write, and the field's annotation allows the
    // descriptor to be null.
    int start =SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 2, this.version);
    SafeParcelWriter.writeParcelable(dest, 3, this.fileDescriptor, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, start);
  }
}
