/*
 * Holds a capability name with the list of nodes offering it, parcels both as safe-parcel fields 2
 * and 3, and exposes them through NetworkNotifier. getAllNodes builds a set view of the list
 * lazily under a lock and caches it. Equality, hashing and the parcel form use only the name and
 * the list, never the cached set.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import app.apiresult.Preconditions2;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;
import wearapi.NetworkNotifier;
import wearapi.WearNode;

/**
 * Provides information on a particular capability: its name and the nodes offering it.
 */
public final class CapabilityInfo extends AbstractSafeParcelable implements NetworkNotifier {

  public static final Parcelable.Creator<CapabilityInfo> CREATOR = new CapabilityInfoCreator();

  /**
   * Guards the lazy creation of allNodes so that concurrent first calls build only one set.
   */
  private final Object lock = new Object();

  private final String name;

  private final List<Node> nodes;

  @GuardedBy("lock")
  private Set<WearNode> allNodes;

  public CapabilityInfo(String capabilityName, List<Node> nodeList) {
    this.name = capabilityName;
    this.nodes = nodeList;
    allNodes = null;
    // The checks run after the fields are stored; CapabilityInfoCreator passes null for a missing
    // name or node list, and that null reaches these checks.
    Preconditions2.checkNotNull(name);
    Preconditions2.checkNotNull(nodes);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CapabilityInfo that = (CapabilityInfo)o;
    if (name != null ? !name.equals(that.name) : that.name != null) {
      return false;
    }
    if (nodes != null ? !nodes.equals(that.nodes) : that.nodes != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // For name hash h and list hash n the result is 31 * (31 + h) + n, where a null field counts
    // as 0.
    int result = 31 + (name != null ? name.hashCode() : 0);
    result = 31 * result + (nodes != null ? nodes.hashCode() : 0);
    return result;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    String capabilityName = name;
    String valueOf = String.valueOf(nodes);
    // The 18 extra characters cover "CapabilityInfo{" (15), ", " (2) and "}" (1).
    return new StringBuilder(18 + String.valueOf(capabilityName).length() + valueOf.length()).append("CapabilityInfo{").append(capabilityName).append(", ").append(valueOf).append("}").toString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int $start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 2, getName(), false);
    SafeParcelWriter.writeTypedList(dest, 3, nodes, false);
    SafeParcelWriter.finishObjectHeader(dest, $start);
  }

  @Override
  public Set<WearNode> getAllNodes() {
    Set<WearNode> nodeSet;
    synchronized (this.lock) {
      if (this.allNodes == null) {
        // A HashSet keeps one entry per node by the nodes' own equals, so duplicates in the list
        // collapse into one.
        this.allNodes = new HashSet<WearNode>(this.nodes);
      }
      nodeSet = this.allNodes;
    }
    return nodeSet;
  }
}
