/*
 * Holds what a response handler for AsynchronousHttpService needs: the owning ConnectListener, a
 * context and its application context, a progress message and the request payload. It declares the
 * three callbacks that task calls, with onStatus coming before the request and onResponse or
 * onFailure after it.
 */
package app.countdown;

import android.content.Context;

import org.json.JSONObject;

import app.data.RequestPayload;

/**
 * Base class for the callbacks of {@link AsynchronousHttpService}.
 */

public abstract class BaseHttpCallback {
    protected Context context = null;
    protected Context appContext = null;
    protected String progressMessage = null;
    protected RequestPayload payload = null;
    protected ConnectListener owner;

    public BaseHttpCallback(ConnectListener owner, Context context, String progressMessage, RequestPayload payload) {
        this.owner = owner;
        this.context = context;
        this.progressMessage = progressMessage;
        this.payload = payload;
        // Derived here, so a null context throws.
        appContext = context.getApplicationContext();
    }

    public RequestPayload getPayload() { return payload; }

    public abstract void onResponse(int taskId, JSONObject result);
    public abstract void onFailure(int taskId, String result);
    public abstract void onStatus(int taskId, String tag);
}
