/*
 * Deletes the same id again with the freshly saved token, or reports a generic error when the
 * refresh failed.
 */
package app.network;

import com.landavik.R;

import app.prefs.AppSettings;

class DeleteReminderRetry implements RetryCallback {
    final DeleteReminderCallback callback;

    DeleteReminderRetry(DeleteReminderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail() {
        callback.listener.onError(callback.connectionManager.context.getString(R.string.something_wrong));
    }

    @Override
    public void onSuccess() {
        callback.connectionManager.deleteReminder(AppSettings.getInstance().getAuthToken(), callback.reminderId, callback.listener);
        // reminderCall now holds the delete just sent, since deleteReminder reassigned it.
        callback.connectionManager.repeatedCall = callback.connectionManager.reminderCall;
    }
}
