package app.wear;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

import binder.BinderProxy;

/**
 * Sends listener calls to a remote IWearableListener binder under that descriptor, one-way and
 * with the transaction codes WearableListenerStub reads.
 */
public final class WearableListenerProxy extends BinderProxy implements WearableListener {

  WearableListenerProxy(IBinder binder) {
    super(binder, "com.google.android.gms.wearable.internal.IWearableListener");
  }

  @Override
  public void onDataChanged(DataHolder dataHolder) {
    send(1, dataHolder);
  }

  @Override
  public void onConnectionInfo(MessageEventParcel messageEvent) {
    send(2, messageEvent);
  }

  @Override
  public void onPeerConnected(Node node) {
    send(3, node);
  }

  @Override
  public void onPeerDisconnected(Node node) {
    send(4, node);
  }

  @Override
  public void onConnectedNodes(List<Node> nodes) {
    Parcel data = request();
    data.writeTypedList(nodes);
    transact(5, data);
  }

  @Override
  public void onChannelEvent(ChannelEvent event) {
    send(6, event);
  }

  @Override
  public void onChannelOpened(Channel channel) {
    send(7, channel);
  }

  @Override
  public void onCapabilityChanged(CapabilityInfo info) {
    send(8, info);
  }

  @Override
  public void onEntityUpdate(AmsEntityUpdate update) {
    send(9, update);
  }

  /** The value as the stub reads it: 0 for null, else 1 and then the parcelable. */
  private void send(int code, Parcelable value) {
    Parcel data = request();
    if (value == null) {
      data.writeInt(0);
    } else {
      data.writeInt(1);
      value.writeToParcel(data, 0);
    }
    transact(code, data);
  }

  private Parcel request() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken("com.google.android.gms.wearable.internal.IWearableListener");
    return data;
  }

  /** A listener whose process has gone is told nothing. */
  private void transact(int code, Parcel data) {
    try {
      asBinder().transact(code, data, null, IBinder.FLAG_ONEWAY);
    } catch (RemoteException e) {
      // nothing to tell
    } finally {
      data.recycle();
    }
  }
}
