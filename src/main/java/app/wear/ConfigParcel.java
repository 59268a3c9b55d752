/*
 * Pairs an int code with one ConnectionConfiguration for a Parcel, using field id 2 for the code
 * and 3 for the configuration, the ids ConfigParcelCreator reads back.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.ConnectionConfiguration;

@Deprecated
public final class ConfigParcel
  extends t1.a_2
{
  public static final Parcelable.Creator<ConfigParcel> CREATOR = new ConfigParcelCreator();
  private final int code;
  private final ConnectionConfiguration config;
  
  public ConfigParcel(int code, ConnectionConfiguration config)
  {
    this.code = code;
    this.config = config;
  }
  
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, this.code);
    t1.b_2.o(parcel, 3, this.config, flags, false);
    t1.b_2.b(parcel, start);
  }
}
