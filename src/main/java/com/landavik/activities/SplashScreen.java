package com.landavik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.landavik.R;

import app.alert.LogFacade;
import app.prefs.PreferenceStore;

public class SplashScreen extends Activity {
	public boolean deviceRegistered = false;
	private Handler handler = new Handler();
	private Thread splashThread;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			navigateNext();
		}
	};

	private void navigateNext() {

		// A stored device_id marks the device as registered. Without one, the launch flow runs
		// instead of startup.
		deviceRegistered = (PreferenceStore.getString(SplashScreen.this, "device_id",
				null) != null);
		if (!deviceRegistered) {
			Intent intent = new Intent(SplashScreen.this, LaunchLonerActivity.class);
			startActivityForResult(intent, 1);

		} else
		{
			Intent intent = new Intent(SplashScreen.this, StartupActivity.class);
			startActivityForResult(intent, 2);
		}
		// The splash screen finishes right after starting the next screen, so the request codes 1
		// and 2 never return a result here.
		finish();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		// When the launcher starts this activity on top of an existing task, it just closes so the
		// running task comes back to the front instead of restarting.
		if (!isTaskRoot()
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {

			finish();
			return;
		}

		LogFacade.logWithContext(this, "SplashScreen :: Splash screen : onCreate");

		splashThread = new Thread() {

			public void run() {
				try {
					int waited = 0;
					int SPLASH_TIME = 3000;
					// This waits three sleeps of 1000 ms each, 3000 ms in total, before
					// navigating. It runs on a background thread, so navigateNext starts
					// activities from off the main thread.
					while ((waited < SPLASH_TIME)) {

						sleep(1000);
						waited += 1000;
					}

					navigateNext();

				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// finish runs even when the sleep is interrupted (onStop). In that case the app
					// closes without navigating anywhere.
					finish();

				}
			}
		};

		splashThread.start();


	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		// The posted runnable is never scheduled, so this removal only keeps the handler clean.
		// onDestroy nulls the handler afterwards, and onStop runs before onDestroy.
		handler.removeCallbacks(runnable);
		// Leaving the splash screen ends its wait, so the next screen does not open after the
		// user has left. A splash screen that closed in onCreate started no wait.
		if (splashThread != null) {
			splashThread.interrupt();
		}
		super.onStop();
	}

}
