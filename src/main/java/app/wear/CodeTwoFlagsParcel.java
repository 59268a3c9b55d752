/*
 * Holds an int code and two booleans, enabled and verbose, for a Parcel under field ids 2, 3 and
 * 4.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodeTwoFlagsParcel
  extends t1.a_2
{
  public static final Parcelable.Creator<CodeTwoFlagsParcel> CREATOR = new CodeTwoFlagsCreator();
  private final int code;
  private final boolean enabled;
  private final boolean verbose;
  
  public CodeTwoFlagsParcel(int code, boolean enabled, boolean verbose)
  {
    this.code = code;
    this.enabled = enabled;
    this.verbose = verbose;
  }
  
  /**
   * CodeTwoFlagsCreator reads id 3 into enabled and id 4 into verbose, so swapping the ids here
   * swaps the flags on the reading side.
   */
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, this.code);
    t1.b_2.c(parcel, 3, this.enabled);
    t1.b_2.c(parcel, 4, this.verbose);
    t1.b_2.b(parcel, start);
  }
}
