/*
 * Handles the reply to the config fetch for ConnectionManager.fetchReminderConfig. A first 401
 * hands this callback to a ReminderConfigRetry, which reads its listener and manager to fetch
 * again. The repeat's call is stored in repeatedCall, so a 401 on it goes to onError.
 */
package app.network;

import com.landavik.R;
import com.landavik.model.ReminderConfiguration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.alert.LogFacade;

/**
 * Passes the config data on for a success status with a body, refreshes once on 401 with a null
 * body, and reports a generic error otherwise.
 */
class ReminderConfigCallback implements Callback<ReminderConfiguration> {
    final ConnectionManager connectionManager;

    final ReminderConfigListener listener;

    ReminderConfigCallback(ConnectionManager connectionManager, ReminderConfigListener listener) {
        this.connectionManager = connectionManager;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<ReminderConfiguration> call, Response<ReminderConfiguration> response) {
        if (response.body() != null) {
            // A body with a non-success status calls no listener.
            if (response.isSuccessful()) {
                listener.onSuccess(response.body().getData());
                LogFacade.log("update member to group: Successfully");

            }
        } else {
            // Retrofit gives a null body for error statuses, so 401 and every other failure code
            // land here.
            if (response.code() == 401 && call != connectionManager.repeatedCall) {
                connectionManager.retryWithAuthToken(new ReminderConfigRetry(this));
            } else {
                listener.onError(connectionManager.context.getString(R.string.something_wrong));
                LogFacade.log("update member to group: Fail");
            }
        }

    }

    /**
     * A network failure is reported without a token refresh.
     */
    @Override
    public void onFailure(Call<ReminderConfiguration> call, Throwable t) {
        listener.onError(connectionManager.context.getString(R.string.something_wrong));
    }
}
