/*
 * Wraps one int value for a Parcel, written as field 2; StatusParcelCreator must read id 2 for the
 * value to come back.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultCodeParcel
  extends t1.a_2
{
  public static final Parcelable.Creator<ResultCodeParcel> CREATOR = new StatusParcelCreator();
  public final int value;
  
  public ResultCodeParcel(int value)
  {
    this.value = value;
  }
  
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, this.value);
    t1.b_2.b(parcel, start);
  }
}
