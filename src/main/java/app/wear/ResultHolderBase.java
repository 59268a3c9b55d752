/*
 * Forwards a single result to a Google API result holder and then drops the holder, so later
 * deliveries are ignored.
 */
package app.wear;

import com.google.android.gms.common.api.internal.BaseImplementation;

class ResultHolderBase<T> extends StateListener
{
   private BaseImplementation.ResultHolder<T> resultHolder;
  
  public ResultHolderBase(BaseImplementation.ResultHolder<T> resultHolder)
  {
    this.resultHolder = resultHolder;
  }
  
  /**
   * A second call, or any call when the holder was null from the start, does nothing.
   */
  public final void deliverResult(T result)
  {
    BaseImplementation.ResultHolder<T> holder = this.resultHolder;
    if (holder != null)
    {
      holder.setResult(result);
      this.resultHolder = null;
    }
  }
}
