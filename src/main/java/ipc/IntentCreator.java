/*
 * Rebuilds an IntentParcel from the safe-parcel layout by reading field headers up to the object's
 * end. Field 1 is kept as an Intent and every other field is skipped. If field 1 is absent the
 * wrapper holds null, and ensureAtEnd checks that reading stopped exactly at the object's end.
 */
package ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntentCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        int end = SafeParcelReader.validateObjectHeader(source);
        Intent intent = null;
        while (source.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(source);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(source, header);
            } else {
                intent = SafeParcelReader.createParcelable(source, header, Intent.CREATOR);
            }
        }
        
        SafeParcelReader.ensureAtEnd(source, end);
        return new IntentParcel(intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntentParcel[size];
    }
}
