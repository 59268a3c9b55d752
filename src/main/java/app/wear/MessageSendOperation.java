/*
 * Runs one queued message send against the wearable service: when executed with a client it
 * forwards the path, message and payload, passing a SendMessageCallback that wraps this operation
 * as the target for the reply.
 */
package app.wear;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class MessageSendOperation
  extends WearableApiCall
{
  private final String path;
  private final String message;
  private final byte[] payload;
  
  MessageSendOperation(MessageEnqueuer enqueuer, GoogleApiClient client, String path, String message, byte[] payload)
  {
    super(client);
    this.path = path;
    this.message = message;
    this.payload = payload;
  }
  
  protected final void doExecute(Api.AnyClient client)
    throws RemoteException
  {
    // The client must be a WearableGmsClient and its service a WearableService; any other type
    // throws ClassCastException.
    WearableGmsClient gmsClient = (WearableGmsClient)client;
    String path = this.path;
    String message = this.message;
    byte[] payload = this.payload;
    ((WearableService)gmsClient.getService()).sendMessage(new SendMessageCallback(this), path, message, payload);
  }
  
  /**
   * A failed call yields a StatusCodeResult carrying the failure status and code -1.
   */
  protected final Result createFailedResult(Status status)
  {
    return new StatusCodeResult(status, -1);
  }
}
