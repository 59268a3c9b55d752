package app.network;

import com.landavik.R;

import app.prefs.AppSettings;

/**
 * On refresh success it sends the same id and body again with the stored token. A 401 on that
 * repeat is reported as an error, with no second refresh.
 */
class UpdateReminderRetry implements RetryCallback {
    final UpdateReminderCallback callback;

    UpdateReminderRetry(UpdateReminderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail() {
        callback.listener.onError(callback.connectionManager.context.getString(R.string.something_wrong));
    }

    @Override
    public void onSuccess() {
        // The token is read at this moment, after fetchAuthToken has stored it.
        callback.connectionManager.updateReminder(AppSettings.getInstance().getAuthToken(), callback.reminderId, callback.reminder, callback.listener);
        callback.connectionManager.repeatedCall = callback.connectionManager.reminderCall;
    }
}
