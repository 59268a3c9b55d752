/*
 * Pairs a Status with an int code as a message send result; MessageSendOperation builds one with
 * code -1 when the call fails.
 */
package app.wear;

import com.google.android.gms.common.api.Status;

import wearable.MessageSender;

public final class StatusCodeResult
  implements MessageSender.SendResult
{
  private final Status status;
  private final int code;
  
  public StatusCodeResult(Status status, int code)
  {
    this.status = status;
    this.code = code;
  }
  
  public final Status getStatus()
  {
    return this.status;
  }
  
  @Override
  public final int getCode()
  {
    return this.code;
  }
}
