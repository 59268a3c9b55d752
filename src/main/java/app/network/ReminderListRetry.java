/*
 * Fetches the list again with the token just saved, or reports a generic error if the refresh
 * failed.
 */
package app.network;

import com.landavik.R;

import app.prefs.AppSettings;

class ReminderListRetry implements RetryCallback {
    final ReminderListCallback callback;

    ReminderListRetry(ReminderListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail() {
        callback.listener.onError(callback.connectionManager.context.getString(R.string.something_wrong));

    }

    @Override
    public void onSuccess() {
        callback.connectionManager.fetchReminders(AppSettings.getInstance().getAuthToken(), callback.listener);
        // Marks the new fetch, so a 401 on it goes to onError instead of another refresh.
        callback.connectionManager.repeatedCall = callback.connectionManager.reminderListCall;
    }
}
