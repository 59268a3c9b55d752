/*
 * Captures a node's id and capability set from another NetworkNotifier into a separate object that
 * reports the same two values.
 */
package app.wear;

import java.util.Set;

import wearable.Capability;
import wearable.NetworkNotifier;

public final class NodeDescriptor implements NetworkNotifier
{
  private final String nodeId;
  private final Set<Capability> capabilities;
  
  private NodeDescriptor(String nodeId, Set<Capability> capabilities)
  {
    this.nodeId = nodeId;
    this.capabilities = capabilities;
  }
  
  @Override
  public final String getNodeId()
  {
    return this.nodeId;
  }
  
  @Override
  public final Set<Capability> getCapabilities()
  {
    return this.capabilities;
  }
  
  public NodeDescriptor(NetworkNotifier info)
  {
    // The set from getCapabilities() is kept as returned; no copy is made here.
    this(info.getNodeId(), info.getCapabilities());
  }
}
