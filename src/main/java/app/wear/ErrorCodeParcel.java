/*
 * Wraps one int value for a Parcel, written as field 2, the only id ErrorCodeCreator reads back.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

public final class ErrorCodeParcel
  extends t1.a_2
{
  public static final Parcelable.Creator<ErrorCodeParcel> CREATOR = new ErrorCodeCreator();
  public final int value;
  
  public ErrorCodeParcel(int value)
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
