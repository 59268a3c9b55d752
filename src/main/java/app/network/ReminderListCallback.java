package app.network;

import com.landavik.R;
import com.landavik.model.AllReminderListResponse;

import d7.s_2;

/**
 * Unlike the other callbacks, this one branches on status first. A 200 with a null body would
 * throw when getData is called.
 */
class ReminderListCallback implements d7.d_2<AllReminderListResponse> {
    final ConnectionManager connectionManager;

    final ReminderFetchCallback listener;

    ReminderListCallback(ConnectionManager connectionManager, ReminderFetchCallback listener) {
        this.connectionManager = connectionManager;
        this.listener = listener;
    }

    @Override
    public void a(d7.b_2<AllReminderListResponse> call, s_2<AllReminderListResponse> response) {
        if (response.b() == 200) {
            // Hands over the list payload from the response's data.
            listener.onSuccess(response.a().getData());

        } else if (response.b() == 401) {
            connectionManager.retryWithAuthToken(new ReminderListRetry(this));
        } else {
            listener.onError(connectionManager.context.getString(R.string.something_wrong));
        }
    }

    @Override
    public void b(d7.b_2<AllReminderListResponse> call, Throwable t) {
        listener.onError(connectionManager.context.getString(R.string.something_wrong));
    }
}
