/*
 * Turns the reply to a delete request into a ReminderCallback result. A body with a success status
 * gives onSuccess. With a null body, a first 401 starts a token refresh through
 * DeleteReminderRetry, which deletes the same id again. Any other status, or a network failure,
 * reports the generic error string.
 */
package app.network;

import com.landavik.R;
import com.landavik.model.ReminderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.alert.LogFacade;

class DeleteReminderCallback implements Callback<ReminderResponse> {
    final ConnectionManager connectionManager;

    final ReminderCallback listener;
    /**
     * Kept so DeleteReminderRetry can resend the delete for the same id.
     */
    final int reminderId;

    DeleteReminderCallback(ConnectionManager connectionManager, ReminderCallback listener, int id) {
        this.connectionManager = connectionManager;
        this.listener = listener;
        this.reminderId = id;
    }

    @Override
    public void onResponse(Call<ReminderResponse> call, Response<ReminderResponse> response) {
        // A body comes only with a success status, 200 or another.
        if (response.body() != null) {
            if (response.isSuccessful()) {
                listener.onSuccess();
                LogFacade.log("update member to group: Successfully");

            }
        } else {
            // The repeat sent after a refresh equals repeatedCall, so its 401 falls to the error
            // branch.
            if (response.code() == 401 && call != connectionManager.repeatedCall) {
                connectionManager.retryWithAuthToken(new DeleteReminderRetry(this));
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
