/*
 * Declares one no-argument onRetry method with no result, for implementers to supply.
 */
package app.countdown;

public interface RetryCallback {
	public void onRetry();
}
