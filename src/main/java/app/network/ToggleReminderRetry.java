package app.network;

import com.landavik.R;

import app.prefs.AppSettings;

/**
 * After a refresh, toggles again with the same enabled value and listener, once: a 401 on the
 * repeat is reported as an error.
 */
class ToggleReminderRetry implements RetryCallback {
    final ToggleReminderCallback callback;

    ToggleReminderRetry(ToggleReminderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail() {
        callback.listener.onError(callback.connectionManager.context.getString(R.string.something_wrong));
    }

    @Override
    public void onSuccess() {
        callback.connectionManager.toggleReminder(AppSettings.getInstance().getAuthToken(), callback.enabled, callback.listener);
        callback.connectionManager.repeatedCall = callback.connectionManager.reminderCall;
    }
}
