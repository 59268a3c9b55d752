/*
 * Wraps one Intent so it can cross a Parcel as field 1 of a safe-parcel object; the layout
 * writeToParcel produces is what IntentCreator reads back into a new wrapper.
 */
package ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class IntentParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<IntentParcel> CREATOR = new IntentCreator();

    private Intent intent;

    public IntentParcel(Intent intent){
        this.intent = intent;
    }


    public final Intent getIntent() {
        return intent;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeParcelable(dest, 1, this.intent, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
