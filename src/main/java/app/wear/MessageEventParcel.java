/*
 * Represents a received message, made of an int code, a path, a payload byte array and the sending
 * node's id, readable through WearMessage and written into a Parcel as fields 2 to 5.
 */
package app.wear;

import android.os.Parcel;
import android.os.Parcelable;

import wearable.WearMessage;

public final class MessageEventParcel
  extends t1.a_2
  implements WearMessage
{
  public static final Parcelable.Creator<MessageEventParcel> CREATOR = new MessageEventParcelCreator();
  private final int code;
  private final String path;
  private final byte[] payload;
  private final String sourceNodeId;
  
  public MessageEventParcel(int code, String path, byte[] payload, String sourceNodeId)
  {
    this.code = code;
    this.path = path;
    this.payload = payload;
    this.sourceNodeId = sourceNodeId;
  }
  
  public final String getSourceNodeId()
  {
    return this.sourceNodeId;
  }
  
  @Override
  public final String getPath()
  {
    return this.path;
  }
  
  public final int getCode()
  {
    return this.code;
  }
  
  @Override
  public final byte[] getPayload()
  {
    // Returns the stored array itself, so changes a caller makes to it show up in this object.
    return this.payload;
  }
  
  /**
   * Produces text like MessageEventParcelable[7,/path, size=12] for code 7, path /path and a
   * 12-byte payload, with "null" as the size when there is no payload; the node id is left out.
   */
  public final String toString()
  {
    int code = this.code;
    String path = this.path;
    byte[] payload = this.payload;
    Object size = "null";
    if (payload != null) {
      size = Integer.valueOf(payload.length);
    }
    String sizeText = String.valueOf(size);

        // Capacity is the path length plus 43: 32 fixed characters plus 11 for the widest int,
        // -2147483648; a null path counts as the 4 characters of "null".
        StringBuilder sb = new StringBuilder(String.valueOf(path).length() + 43 + sizeText.length());
    
    sb.append("MessageEventParcelable[").append(code).append(",");
    sb.append(path);
    sb.append(", size=");
    sb.append(sizeText);
    sb.append("]");
    return sb.toString();
  }
  
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = t1.b_2.a(parcel);
    t1.b_2.l(parcel, 2, getCode());
    t1.b_2.p(parcel, 3, getPath(), false);
    t1.b_2.g(parcel, 4, getPayload(), false);
    t1.b_2.p(parcel, 5, getSourceNodeId(), false);
    t1.b_2.b(parcel, start);
  }
}
