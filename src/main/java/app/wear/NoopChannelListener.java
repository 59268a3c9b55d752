/*
 * Implements ChannelListener and declares no members of its own.
 */
package app.wear;

import wearapi.ChannelListener;

public final class NoopChannelListener implements ChannelListener {
}
