/*
 * Adapts a WearChannelClient.ChannelCallback to ChannelListener.Callback. Each event casts its
 * ChannelHandle with ChannelCasts.asChannel and forwards it with the two ints unchanged. Equality
 * and hashing defer to the wrapped callback, so two adapters around one callback count as the
 * same.
 */
package app.wear;

import wearapi.ChannelHandle;
import wearapi.ChannelListener;
import wearapi.WearChannelClient;

public final class ChannelCallbackAdapter implements ChannelListener.Callback {

    private final WearChannelClient.ChannelCallback callback;

    public ChannelCallbackAdapter(WearChannelClient.ChannelCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onChannelClosed(ChannelHandle channel, int i, int i2) {
        // A null handle, or one that is not a ChannelImpl, fails inside asChannel before the
        // callback runs.
        this.callback.onChannelClosed(ChannelCasts.asChannel(channel), i, i2);
    }

    @Override
    public final void onInputClosed(ChannelHandle channel, int i, int i2) {
        this.callback.onInputClosed(ChannelCasts.asChannel(channel), i, i2);
    }

    @Override
    public final void onOutputClosed(ChannelHandle channel, int i, int i2) {
        this.callback.onOutputClosed(ChannelCasts.asChannel(channel), i, i2);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return this.callback.equals(((ChannelCallbackAdapter) other).callback);
    }

    @Override
    public final void onChannelOpened(ChannelHandle channel) {
        this.callback.onChannelOpened(ChannelCasts.asChannel(channel));
    }

    @Override
    public final int hashCode() {
        return this.callback.hashCode();
    }
}
