/*
 * Handles the reply to a reminder update. With a null body, a first 401 hands this callback to
 * UpdateReminderRetry, which resends the same id and body. A 409 reports a duplicate time and day,
 * while other statuses and network failures report the generic error string.
 */
package app.network;

import com.landavik.R;
import com.landavik.model.ReminderResponse;
import com.landavik.model.UpdateReminder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.alert.LogFacade;

class UpdateReminderCallback implements Callback<ReminderResponse> {
    final ConnectionManager connectionManager;

    final ReminderCallback listener;
    /**
     * reminderId and reminder are kept so the retry can send the identical update.
     */
    final int reminderId;
    final UpdateReminder reminder;

    UpdateReminderCallback(ConnectionManager connectionManager, ReminderCallback listener, int id, UpdateReminder reminder) {
        this.connectionManager = connectionManager;
        this.listener = listener;
        this.reminderId = id;
        this.reminder = reminder;
    }

    @Override
    public void onResponse(Call<ReminderResponse> call, Response<ReminderResponse> response) {
        // Success needs both a body and a success status, 200 or another.
        if (response.body() != null) {
            if (response.isSuccessful()) {
                listener.onSuccess();
                LogFacade.log("update member to group: Successfully");

            }
        } else {
            // A 401 on the repeat matches repeatedCall and falls past both tests to the generic
            // error, not the duplicate message.
            if (response.code() == 401 && call != connectionManager.repeatedCall) {
                connectionManager.retryWithAuthToken(new UpdateReminderRetry(this));
            } else if (response.code() == 409) {
                // Fixed English text, not a string resource like the other errors.
                listener.onError("Found duplicate reminder with same time and day");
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
