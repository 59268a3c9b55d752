/*
 * Outcome of an update, delete or toggle: success, or an error message.
 */
package app.network;

public interface ReminderCallback {
    void onSuccess();
    void onError(String message);


}
