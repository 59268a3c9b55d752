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

    public void onError(final int requestId, final String result);

    public void onSend(final int requestId, String url, String postbody, String message) throws JSONException;

}
