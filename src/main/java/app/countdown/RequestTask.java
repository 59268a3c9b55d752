package app.countdown;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.LogFacade;
import app.data.RequestPayload;

/**
 * One Connect request: runs AsynchronousHttpService on the thread pool, so a stuck request does not
 * hold up the others, and reports to its ConnectListener.
 */
public class RequestTask extends BaseHttpCallback {
    /**
     * Only the latest service is kept, so cancel() stops only the most recent request.
     */
    private AsynchronousHttpService service;

    public RequestTask(ConnectListener owner, Context context, String progressMessage, RequestPayload payload) {
        super(owner, context, progressMessage, payload);
    }

    /** Sends method ("post", "put" or "get") to path with body, under the payload's request code. */
    public void sendRequest(String method, String path, String body) {
        // The payload's alertType doubles as the request code that the listener receives.
        sendRequest(method, path, body, payload.getAlertType());
    }

    public void sendRequest(String method, String path, String body, int requestCode) {
        // An AsyncTask can run only once, so each request builds a new service.
        service = new AsynchronousHttpService(requestCode, this, progressMessage, context);
        service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, method, path, body);
    }

    public void cancel() {
        if (service != null) {
            // Passing true interrupts the worker thread if the request is already running.
            service.cancel(true);
        }
    }

    @Override
    public void onStatus(int taskId, String tag) {
        owner.onStart(taskId, tag, this);
    }

    @Override
    public void onResponse(int taskId, JSONObject result) {
        // raw is null whenever result is null.
        owner.onSuccess(taskId, result, result == null ? null : result.toString(), this);
    }

    @Override
    public void onFailure(int taskId, String result) {
        // A JSONException thrown by the listener is logged rather than passed to the caller.
        try {
            owner.onError(taskId, result, null, null, this);
        } catch (JSONException e) {
            LogFacade.log("RequestTask :: error reply is not JSON: " + result);
        }
    }
}
