/*
 * Turns a ChannelHandle into a ChannelImpl after a null check; a handle of any other type throws
 * ClassCastException at the cast.
 */
package app.wear;

import app.apiresult.Preconditions2;
import wearapi.ChannelHandle;
import wearapi.WearChannelClient;

public final class ChannelCasts extends WearChannelClient {

    static ChannelImpl asChannel(ChannelHandle channel) {
        Preconditions2.checkNotNull(channel, "channel must not be null");
        return (ChannelImpl) channel;
    }
}
