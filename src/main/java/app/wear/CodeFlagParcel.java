/*
 * Carries an int code and a boolean flag through a Parcel, written under field ids 2 and 3.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodeFlagParcel
  extends t1.a_2
{
  public static final Parcelable.Creator<CodeFlagParcel> CREATOR = new CodeFlagCreator();
  private final int code;
  private final boolean flag;
  
  public CodeFlagParcel(int code, boolean flag)
  {
    this.code = code;
    this.flag = flag;
  }
  
  /**
   * These ids must stay in step with CodeFlagCreator, which reads 2 back as the code and 3 as the
   * flag.
   */
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, this.code);
    t1.b_2.c(parcel, 3, this.flag);
    t1.b_2.b(parcel, start);
  }
}
