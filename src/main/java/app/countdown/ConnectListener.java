package app.countdown;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the outcome of each RequestTask.
 */
public interface ConnectListener {
    void onSuccess(int requestCode, JSONObject response, String raw, RequestTask task);

    void onStart(int requestCode, String progressMessage, RequestTask task);

    /**
     * RequestTask always passes null for errorCode and errorAdditionalDescription.
     */
    void onError(int requestCode, String errorDescription, String errorCode, String errorAdditionalDescription, RequestTask task) throws JSONException;
}
