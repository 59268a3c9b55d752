/*
 * Delivers a removal Status to a result holder while holding the listener map and its key only
 * through weak references, so this pending callback keeps neither alive.
 */
package app.wear;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import java.lang.ref.WeakReference;
import java.util.Map;

final class WeakRemoveResultHolder<T> extends ResultHolderBase<Status>
{
  private WeakReference<Map<T, RegisteredListener<T>>> mapRef;
  private WeakReference<T> keyRef;
  
  WeakRemoveResultHolder(Map<T, RegisteredListener<T>> map, T key, BaseImplementation.ResultHolder<Status> resultHolder)
  {
    super(resultHolder);
    this.mapRef = new WeakReference<>(map);
    this.keyRef = new WeakReference<>(key);
  }
  
  @Override
  public final void onStatus(Status status)
  {
    Map<T, RegisteredListener<T>> map = mapRef.get();
    T key = keyRef.get();
    // Status 4002 drops the registration from the map and releases it
    if ((status.getStatus().getStatusCode() == 4002) && (map != null) && (key != null))
    {
      // Removal runs under the map's own monitor, so it is serialized with any other code that
      // locks the same map.
      synchronized(map)
      {
        RegisteredListener<T> listener = map.remove(key);
        if (listener != null) {
          listener.release();
        }
      }
    }
    deliverResult(status);
  }
}
