/*
 * Turns a capability response from the wearable service into a NodeResult, mapping its status code
 * to a Status and copying any CapabilityInfo into a NodeDescriptor.
 */
package app.wear;

import com.google.android.gms.common.api.internal.BaseImplementation;

import wearable.NetworkNotifier;
import wearable.NodeLookup;

final class NodeResultCallback
  extends ResultHolderBase<NodeLookup.LookupResult>
{
  public NodeResultCallback(BaseImplementation.ResultHolder<NodeLookup.LookupResult> resultHolder)
  {
    super(resultHolder);
  }
  
  @Override
  public final void onCapabilityResponse(CapabilityResponse response)
  {
    CapabilityInfo info = response.info;
    NetworkNotifier node = null;
    if (info != null) {
      node = new NodeDescriptor(info);
    }
    // Goes through ResultHolderBase, so only the first response reaches the holder.
    deliverResult(new NodeResult(StatusMapper.toStatus(response.statusCode), node));
  }
}
