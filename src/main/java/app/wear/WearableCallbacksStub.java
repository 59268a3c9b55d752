/*
 * Receives incoming binder calls for the IWearableCallbacks descriptor and turns each transaction
 * code into one typed callback of WearableCallbacks, which subclasses implement. For each code,
 * dispatchTransaction decodes a single parcelable argument with ParcelableUtils.readParcelable and
 * the argument type's CREATOR, then writes a no-exception marker into the reply. Codes that have
 * no case, among them 1, 21, 24 and 25, are reported as unhandled, and nothing is written to the
 * reply.
 */
package app.wear;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import binder.ParcelableUtils;
import binder.BinderStub;

public abstract class WearableCallbacksStub extends BinderStub implements WearableCallbacks {

  public WearableCallbacksStub() {
    super("com.google.android.gms.wearable.internal.IWearableCallbacks");
  }

  @Override
  protected final boolean dispatchTransaction(final int code, final Parcel data, final Parcel reply, final int flags) {
    // Every listed case sets this to true and the default sets it to false; it decides both
    // whether the reply gets the marker and what the method returns.
    boolean whichever;
    switch (code) {
      case 2:
        whichever = true;
        // The CREATOR must match the type the sender wrote for this code, because the argument is
        // decoded in place from the data parcel.
        onConfig(ParcelableUtils.<ConfigParcel>readParcelable(data, ConfigParcel.CREATOR));
        break;
      case 3:
        whichever = true;
        onPeerInfo(ParcelableUtils.<PeerInfoParcel>readParcelable(data, PeerInfoParcel.CREATOR));
        break;
      case 4:
        whichever = true;
        onNodeInfo(ParcelableUtils.<NodeInfoParcel>readParcelable(data, NodeInfoParcel.CREATOR));
        break;
      case 5:
        whichever = true;
        onDataHolder(ParcelableUtils.<DataHolder>readParcelable(data, DataHolder.CREATOR));
        break;
      case 6:
        whichever = true;
        onChannelParcel(ParcelableUtils.<ChannelParcel>readParcelable(data, ChannelParcel.CREATOR));
        break;
      case 7:
        whichever = true;
        onMessage(ParcelableUtils.<MessageParcel>readParcelable(data, MessageParcel.CREATOR));
        break;
      case 8:
        whichever = true;
        onNodeChange(ParcelableUtils.<NodeParcel>readParcelable(data, NodeParcel.CREATOR));
        break;
      case 9:
        whichever = true;
        onChannelEvent(ParcelableUtils.<ChannelEventParcel>readParcelable(data, ChannelEventParcel.CREATOR));
        break;
      case 10:
        whichever = true;
        onDataItem(ParcelableUtils.<DataItemParcel>readParcelable(data, DataItemParcel.CREATOR));
        break;
      case 11:
        whichever = true;
        onStatus(ParcelableUtils.<Status>readParcelable(data, Status.CREATOR));
        break;
      case 13:
        whichever = true;
        onConfigArray(ParcelableUtils.<ConfigArrayParcel>readParcelable(data, ConfigArrayParcel.CREATOR));
        break;
      case 14:
        whichever = true;
        onConnectionResult(ParcelableUtils.<ConnectionResultParcel>readParcelable(data, ConnectionResultParcel.CREATOR));
        break;
      // Codes 15 and 16 both carry an ErrorCodeParcel but go to separate callbacks, so only the
      // code tells them apart.
      case 15:
        whichever = true;
        onErrorCode(ParcelableUtils.<ErrorCodeParcel>readParcelable(data, ErrorCodeParcel.CREATOR));
        break;
      case 16:
        whichever = true;
        onErrorCodeResult(ParcelableUtils.<ErrorCodeParcel>readParcelable(data, ErrorCodeParcel.CREATOR));
        break;
      case 17:
        whichever = true;
        // Codes 17 and 18 each carry a parcel that holds a version and a possibly null file
        // descriptor.
        onAssetFile(ParcelableUtils.<AssetFileParcel>readParcelable(data, AssetFileParcel.CREATOR));
        break;
      case 18:
        whichever = true;
        onChannelFile(ParcelableUtils.<ChannelFileParcel>readParcelable(data, ChannelFileParcel.CREATOR));
        break;
      case 19:
        whichever = true;
        onVersion(ParcelableUtils.<VersionParcel>readParcelable(data, VersionParcel.CREATOR));
        break;
      case 20:
        whichever = true;
        onStatusCode(ParcelableUtils.<StatusCodeParcel>readParcelable(data, StatusCodeParcel.CREATOR));
        break;
      case 22:
        whichever = true;
        // The CapabilityResponse decoded here carries its CapabilityInfo nested inside, and that
        // CapabilityInfo is decoded as part of it.
        onCapabilityResponse(ParcelableUtils.<CapabilityResponse>readParcelable(data, CapabilityResponse.CREATOR));
        break;
      case 23:
        whichever = true;
        onChannelInput(ParcelableUtils.<ChannelInputParcel>readParcelable(data, ChannelInputParcel.CREATOR));
        break;
      case 26:
        whichever = true;
        onResultCode(ParcelableUtils.<ResultCodeParcel>readParcelable(data, ResultCodeParcel.CREATOR));
        break;
      case 27:
        whichever = true;
        onResult(ParcelableUtils.<ResultParcel>readParcelable(data, ResultParcel.CREATOR));
        break;
      case 28:
        whichever = true;
        onChannelOutput(ParcelableUtils.<ChannelOutputParcel>readParcelable(data, ChannelOutputParcel.CREATOR));
        break;
      case 29:
        whichever = true;
        onCodeFlag(ParcelableUtils.<CodeFlagParcel>readParcelable(data, CodeFlagParcel.CREATOR));
        break;
      case 30:
        whichever = true;
        onCodeTwoFlags(ParcelableUtils.<CodeTwoFlagsParcel>readParcelable(data, CodeTwoFlagsParcel.CREATOR));
        break;
      // Code 12 is listed last, but switch matching does not depend on the order of cases.
      case 12:
        whichever = true;
        onEventBatch(ParcelableUtils.<EventBatch>readParcelable(data, EventBatch.CREATOR));
        break;
      // An unknown code returns false, and no reply marker is written.
      default:
        whichever = false;
        break;
    }
    // The no-exception marker lets a caller that reads the reply see the call as completed without
    // a remote exception.
    if (whichever) {
      reply.writeNoException();
    }
    return whichever;
  }
}
