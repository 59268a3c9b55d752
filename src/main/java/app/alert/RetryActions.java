/*
 * Callbacks for the retry and cancel buttons, fired after dismissal.
 */
package app.alert;

public interface RetryActions {
    void onRetry();

    void onCancel();
}
