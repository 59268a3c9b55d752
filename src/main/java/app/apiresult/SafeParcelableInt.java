/*
 * Parcelable holder for one int, written in the safe-parcel format and rebuilt by its creator.
 */
package app.apiresult;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.AbstractSafeParcelable;
import app.safeparcel.SafeParcelWriter;

@Deprecated
public final class SafeParcelableInt extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SafeParcelableInt> CREATOR = new SafeParcelableIntCreator();

    private final int value;

    SafeParcelableInt(int value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The header brackets the fields so a reader can find where the object ends; the value is
        // written as field 1, the id the reader must use.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.value);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
