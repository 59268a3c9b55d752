/*
 * Receives IWearableListener binder transactions and calls the matching WearableListener method,
 * for codes 1 through 9 in the numbering that WearableListenerProxy sends. Unlike
 * WearableCallbacksStub, it writes nothing to the reply, which fits the proxy's one-way calls that
 * pass no reply parcel.
 */
package app.wear;

import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;

import binder.ParcelableUtils;
import binder.BinderStub;

public abstract class WearableListenerStub extends BinderStub implements WearableListener {

  public WearableListenerStub() {
    super("com.google.android.gms.wearable.internal.IWearableListener");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1:
        onDataChanged(ParcelableUtils.<DataHolder>readParcelable(data, DataHolder.CREATOR));
        return true;
      case 2:
        onConnectionInfo(ParcelableUtils.<MessageEventParcel>readParcelable(data, MessageEventParcel.CREATOR));
        return true;
      case 3:
        onPeerConnected(ParcelableUtils.<Node>readParcelable(data, Node.CREATOR));
        return true;
      case 4:
        onPeerDisconnected(ParcelableUtils.<Node>readParcelable(data, Node.CREATOR));
        return true;
      case 5:
        // Code 5 reads a typed list of Node straight from the data with no presence marker, since
        // the proxy writes it with writeTypedList.
        onConnectedNodes(data.createTypedArrayList(Node.CREATOR));
        return true;
      case 6:
        onChannelEvent(ParcelableUtils.<ChannelEvent>readParcelable(data, ChannelEvent.CREATOR));
        return true;
      case 7:
        onChannelOpened(ParcelableUtils.<Channel>readParcelable(data, Channel.CREATOR));
        return true;
      case 8:
        onCapabilityChanged(ParcelableUtils.<CapabilityInfo>readParcelable(data, CapabilityInfo.CREATOR));
        return true;
      case 9:
        onEntityUpdate(ParcelableUtils.<AmsEntityUpdate>readParcelable(data, AmsEntityUpdate.CREATOR));
        return true;
      // Codes outside 1 to 9 return false and leave the data unread.
      default:
        return false;
    }
  }
}
