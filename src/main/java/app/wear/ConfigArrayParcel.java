/*
 * Carries an int code with an array of ConnectionConfiguration entries, written as fields 2 and 3
 * to match what ConfigArrayCreator reads.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.ConnectionConfiguration;

public final class ConfigArrayParcel
  extends t1.a_2
{
  public static final Parcelable.Creator<ConfigArrayParcel> CREATOR = new ConfigArrayCreator();
  private final int code;
  private final ConnectionConfiguration[] configs;
  
  public ConfigArrayParcel(int code, ConnectionConfiguration[] configs)
  {
    this.code = code;
    this.configs = configs;
  }
  
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, this.code);
    // The flags argument is passed along for writing each array element.
    t1.b_2.s(parcel, 3, this.configs, flags, false);
    t1.b_2.b(parcel, start);
  }
}
