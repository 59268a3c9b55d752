/*
 * Runs a queued peer request against the wearable service, sending the key and index and routing
 * the reply through a NodeResultCallback that wraps this operation as its result holder.
 */
package app.wear;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class PageLoadOperation
  extends WearableApiCall
{
  private final String key;
  private final int index;
  
  PageLoadOperation(NodeLookupImpl lookup, GoogleApiClient client, String key, int index)
  {
    super(client);
    this.key = key;
    this.index = index;
  }
  
  protected final void doExecute(Api.AnyClient client)
    throws RemoteException
  {
    WearableGmsClient gmsClient = (WearableGmsClient)client;
    String path = this.key;
    int index = this.index;
    ((WearableService)gmsClient.getService()).onPeerRequest(new NodeResultCallback(this), path, index);
  }
  
  /**
   * On failure the result is a NodeResult with the given status and no node.
   */
  protected final Result createFailedResult(Status status)
  {
    return new NodeResult(status, null);
  }
}
