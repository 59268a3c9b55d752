/*
 * Passes each message delivered on the given looper straight to the ForegroundHelper it was built
 * with.
 */
package ipc;

import android.os.Looper;
import android.os.Message;

final class MessageHandler extends internal.LooperHandler {
    private final ForegroundHelper client;

    MessageHandler(ForegroundHelper client, Looper looper) {
        super(looper);
        this.client = client;
    }


    @Override
    public final void handleMessage(Message msg) {
        this.client.handleMessage(msg);
    }
}
