/*
 * Lazily builds one OkHttpClient subclass on first request and returns that same instance
 * afterwards; the private constructor blocks any other instance.
 */
package app.countdown;

import okhttp3.OkHttpClient;

public class AppStateTracker extends OkHttpClient {
	private static AppStateTracker instance = null;

	private AppStateTracker() {
	}

	public static AppStateTracker getSharedInstance() {
		if (instance == null)
			instance = new AppStateTracker();

		return instance;
	}
}
