// Stand-in for the Wear data layer of Google Play services: a message as its recipient gets it.
package com.google.android.gms.wearable;

public final class MessageEvent {

    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
