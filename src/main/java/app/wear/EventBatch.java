/*
 * Bundles an int count, a long timestamp and a list of BatchEvent items for a Parcel, written as
 * fields 2, 3 and 4 in the layout EventBatchCreator reads.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class EventBatch
  extends t1.a_2
{
  public static final Parcelable.Creator<EventBatch> CREATOR = new EventBatchCreator();
  private final int count;
  private final long timestamp;
  /**
   * The list is stored as passed; no copy is made here.
   */
  private final List<BatchEvent> events;
  
  public EventBatch(int count, long timestamp, List<BatchEvent> events)
  {
    this.count = count;
    this.timestamp = timestamp;
    this.events = events;
  }
  
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, count);
    t1.b_2.m(parcel, 3, timestamp);
    t1.b_2.t(parcel, 4, events, false);
    t1.b_2.b(parcel, start);
  }
}
