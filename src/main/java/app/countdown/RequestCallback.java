package app.countdown;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface definition for callbacks to be invoked when service call is completed.
 */
public interface RequestCallback {
    /**
     * Each callback carries the requestId of the request it reports on.
     */
    public void onSuccess(final int requestId, JSONObject result, final String tag);

    public void onProgress(final int requestId, final String progressMessage);

    public void onError(final int requestId, final String result, String errorCode, String errorDescription) throws JSONException;

}
