package app.network;

import com.landavik.R;

import app.prefs.AppSettings;

/**
 * Fetches the config again with the refreshed token, once: a 401 on the repeat is reported.
 */
class ReminderConfigRetry implements RetryCallback {
    final ReminderConfigCallback callback;

    ReminderConfigRetry(ReminderConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail() {
        callback.listener.onError(callback.connectionManager.context.getString(R.string.something_wrong));
    }

    @Override
    public void onSuccess() {
        callback.connectionManager.fetchReminderConfig(AppSettings.getInstance().getAuthToken(), callback.listener);
        callback.connectionManager.repeatedCall = callback.connectionManager.configCall;
    }
}
