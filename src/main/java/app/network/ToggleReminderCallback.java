/*
 * Handles the reply to the reminder on/off request. A body with a success status gives onSuccess.
 * A first 401 with a null body hands this callback to ToggleReminderRetry, which sends the same
 * enabled value again. Any other outcome reports the generic error.
 */
package app.network;

import com.landavik.R;
import com.landavik.model.ReminderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.alert.LogFacade;

class ToggleReminderCallback implements Callback<ReminderResponse> {
    final ConnectionManager connectionManager;

    final ReminderCallback listener;
    /**
     * The value asked for, kept so the retry resends the same choice.
     */
    final boolean enabled;

    ToggleReminderCallback(ConnectionManager connectionManager, ReminderCallback listener, boolean enabled) {
        this.connectionManager = connectionManager;
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public void onResponse(Call<ReminderResponse> call, Response<ReminderResponse> response) {
        // A success status only counts when a body is present. With a null body the code branches
        // on status alone.
        if (response.body() != null) {
            // A body with a non-success status calls no listener.
            if (response.isSuccessful()) {
                listener.onSuccess();
                LogFacade.log("update member to group: Successfully");

            }
        } else {
            // The call sent after a refresh is stored in repeatedCall, so its own 401 reaches
            // onError.
            if (response.code() == 401 && call != connectionManager.repeatedCall) {
                connectionManager.retryWithAuthToken(new ToggleReminderRetry(this));
            } else {
                listener.onError(connectionManager.context.getString(R.string.something_wrong));
                LogFacade.log("update member to group: Fail");
            }
        }

    }

    @Override
    public void onFailure(Call<ReminderResponse> call, Throwable t) {
        listener.onError(connectionManager.context.getString(R.string.something_wrong));
        LogFacade.log("update member to group: Fail");
    }
}
