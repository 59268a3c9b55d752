/*
 * Pairs a Status with the node a lookup produced; the node is null when the call failed or the
 * response carried no node info.
 */
package app.wear;

import com.google.android.gms.common.api.Status;

import wearable.NetworkNotifier;
import wearable.NodeLookup;

public final class NodeResult
  implements NodeLookup.LookupResult
{
  private final Status status;
  private final NetworkNotifier node;
  
  public NodeResult(Status status, NetworkNotifier node)
  {
    this.status = status;
    this.node = node;
  }
  
  @Override
  public final NetworkNotifier getNode()
  {
    return this.node;
  }
  
  public final Status getStatus()
  {
    return this.status;
  }
}
