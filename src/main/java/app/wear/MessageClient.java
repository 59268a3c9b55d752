/*
 * Exposes message sending as a task: the send is enqueued through a MessageEnqueuer on this
 * client's GoogleApiClient view, and the pending result is handed to BluetoothPermissions.toTask
 * with SendResult::getCode picking out the Integer the task yields.
 */
package app.wear;

import android.content.Context;

import app.apiresult.BluetoothPermissions;

import com.google.android.gms.common.api.GoogleApi;

import tasks.TaskHandle;
import wearable.AbstractMessageClient;
import wearable.MessageSender;

public final class MessageClient extends AbstractMessageClient
{
  private final MessageSender client = new MessageEnqueuer();
  
  public MessageClient(Context context, GoogleApi.Settings settings)
  {
    super(context, settings);
  }
  
  @Override
  public final TaskHandle<Integer> sendMessage(String path, String message, byte[] payload) {
	  return BluetoothPermissions.toTask(this.client.sendMessage(this.asGoogleApiClient(), path, message, payload), MessageSender.SendResult::getCode);
  };
}
