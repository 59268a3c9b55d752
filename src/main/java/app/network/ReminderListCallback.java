/*
 * Handles the reminder list reply: 200 passes the list data on, a first 401 refreshes the token
 * and fetches again via ReminderListRetry, and anything else reports the generic error.
 */
package app.network;

import com.landavik.R;
import com.landavik.model.AllReminderListResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ReminderListCallback implements Callback<AllReminderListResponse> {
    final ConnectionManager connectionManager;

    final ReminderFetchCallback listener;

    ReminderListCallback(ConnectionManager connectionManager, ReminderFetchCallback listener) {
        this.connectionManager = connectionManager;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<AllReminderListResponse> call, Response<AllReminderListResponse> response) {
        // Only 200 counts as success, and its body is used without a null test; any other 2xx,
        // such as 201, ends in onError.
        if (response.code() == 200) {
            listener.onSuccess(response.body().getData());

        } else if (response.code() == 401 && call != connectionManager.repeatedCall) {
            connectionManager.retryWithAuthToken(new ReminderListRetry(this));
        } else {
            listener.onError(connectionManager.context.getString(R.string.something_wrong));
        }
    }

    @Override
    public void onFailure(Call<AllReminderListResponse> call, Throwable t) {
        listener.onError(connectionManager.context.getString(R.string.something_wrong));
    }
}
