/*
 * Posts the same reminder again with the token fetchAuthToken just saved, or reports a generic
 * error if the refresh failed.
 */
package app.network;

import com.landavik.R;

import app.prefs.AppSettings;

class AddReminderRetry implements RetryCallback {
    final AddReminderCallback callback;

    AddReminderRetry(AddReminderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail() {
        callback.listener.onError(callback.connectionManager.context.getString(R.string.something_wrong));

    }

    @Override
    public void onSuccess() {
        callback.connectionManager.addReminder(AppSettings.getInstance().getAuthToken(), callback.reminder, callback.listener);
        // Set after addReminder so it names the new call, whose 401 then reports an error instead
        // of refreshing again.
        callback.connectionManager.repeatedCall = callback.connectionManager.addReminderCall;
    }
}
