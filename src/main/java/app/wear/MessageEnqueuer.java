/*
 * Starts a message send by enqueuing a MessageSendOperation on the given GoogleApiClient and
 * returning the PendingResult that later carries the SendResult.
 */
package app.wear;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import wearable.MessageSender;

public final class MessageEnqueuer
  implements MessageSender
{
  @Override
  public final PendingResult<MessageSender.SendResult> sendMessage(GoogleApiClient client, String path, String message, byte[] payload)
  {
    return client.enqueue(new MessageSendOperation(this, client, path, message, payload));
  }
}
