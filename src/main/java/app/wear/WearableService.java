/*
 * Declares four remote calls, each taking a WearableCallbacks as its first argument; addListener
 * also passes a WearableListenerHolder, and any of the calls may throw RemoteException.
 */
package app.wear;

import android.os.IInterface;
import android.os.RemoteException;

public interface WearableService extends IInterface {

  void putDataItem(WearableCallbacks callbacks, PutDataRequest putDataRequest) throws RemoteException;

  void addListener(WearableCallbacks callbacks, WearableListenerHolder holder) throws RemoteException;

  void sendMessage(WearableCallbacks callbacks, String target, String path, byte[] data) throws RemoteException;

  void onPeerRequest(WearableCallbacks callbacks, String name, int value) throws RemoteException;

}
