/*
 * Turns the reply to an add-reminder POST into one listener call. A body with status 201 passes
 * the created item on. With a null body, which Retrofit gives for error statuses, a first 401 asks
 * ConnectionManager for a fresh token and hands an AddReminderRetry the job of posting again. A
 * 409 reports a duplicate, and anything else reports a generic error.
 */
package app.network;

import com.landavik.R;
import com.landavik.model.AddReminder;
import com.landavik.model.AddReminderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.alert.LogFacade;

class AddReminderCallback implements Callback<AddReminderResponse> {
    final ConnectionManager connectionManager;

    final ReminderAddListener listener;
    /**
     * Kept so the retry can post the same request again.
     */
    final AddReminder reminder;

    AddReminderCallback(ConnectionManager connectionManager, ReminderAddListener listener, AddReminder param) {
        this.connectionManager = connectionManager;
        this.listener = listener;
        this.reminder = param;
    }

    @Override
    public void onResponse(Call<AddReminderResponse> call, Response<AddReminderResponse> response) {
        if (response.body() != null) {
            // A body with any other status, 200 included, calls no listener.
            if (response.code() == 201) {
                listener.onSuccess(response.body().getData().getRemainder());
                LogFacade.log("update member to group: Successfully");

            }
        } else {
            if (response.code() == 401 && call != connectionManager.repeatedCall) {
                connectionManager.retryWithAuthToken(new AddReminderRetry(this));
            } else if (response.code() == 409) {
                listener.onError("Found duplicate reminder with same time and day");
            } else {
                listener.onError(connectionManager.context.getString(R.string.something_wrong));
                LogFacade.log("update member to group: Fail");
            }
        }

    }


    @Override
    public void onFailure(Call<AddReminderResponse> call, Throwable t) {
        listener.onError(connectionManager.context.getString(R.string.something_wrong));
    }
}
