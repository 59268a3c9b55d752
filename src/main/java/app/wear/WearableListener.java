/*
 * Declares the nine listener callbacks. WearableListenerStub receives them from binder
 * transactions, WearableListenerProxy sends them to a remote binder, and WearableListenerHolder
 * carries one listener across a parcel.
 */
package app.wear;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public interface WearableListener extends IInterface {

  void onConnectedNodes(List<Node> nodes);

  void onCapabilityChanged(CapabilityInfo info);

  void onChannelOpened(Channel channel);

  void onPeerConnected(Node node);

  void onChannelEvent(ChannelEvent event);

  void onConnectionInfo(MessageEventParcel messageEvent);

  void onDataChanged(DataHolder dataHolder);

  void onPeerDisconnected(Node node);

  void onEntityUpdate(AmsEntityUpdate update);
}
