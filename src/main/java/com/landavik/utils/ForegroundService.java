/*
 * Runs an Android service that, on a "FOREGROUND" start intent, builds a low-importance ongoing
 * notification and moves itself to the foreground with it. It also listens on the local broadcast
 * "custom-event-name" and rebuilds that notification on each one. A "BACKGROUND" intent removes
 * the notification and stops the listening. The notification builder is shared between
 * handleCommand and updateNotification, so an update needs a prior FOREGROUND intent to have
 * created it. Both startForeground and notify use R.string.foreground_service_started as the
 * notification id, so each update replaces the same notification.
 */
package com.landavik.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.landavik.R;
import com.landavik.activities.ChangeConfigurationActivity;
import com.landavik.activities.ChangeLanguageActivity;
import com.landavik.activities.DuoDevicesActivity;
import com.landavik.activities.ForgetBleDevice;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.PrivacyPolicyActivity;
import com.landavik.activities.SettingActivity;

import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.logging.LogFiles;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {
    
	/**
	 * Registered with LocalBroadcastManager for "custom-event-name" in handleCommand; each
	 * matching broadcast reposts the notification through updateNotification.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {	    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		updateNotification();
    	}
    };

	/**
	 * Stays null until the first FOREGROUND intent, and updateNotification calls build on it
	 * without a check, so updates depend on that intent having arrived first.
	 */
	private NotificationCompat.Builder notificationBuilder;
    
    private int getNotificationIcon() {
    	// From API 21 on, the notification uses the update drawable; older versions fall back to
    	// the launcher icon.
    	boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; 
        return useWhiteIcon ? R.drawable.ic_update_launcher : R.drawable.ic_launcher;
    }

    
	@Override
	protected void attachBaseContext(Context base) {
			// Wraps the base context with the saved locale so that every getText call in this
			// service resolves strings in the chosen language.
			super.attachBaseContext(LocaleHelper.applySavedLocale(base));
	}
	

	/**
	 * Dispatches on the intent action; a null intent, or an action other than the two handled,
	 * does nothing.
	 */
	void handleCommand(Intent intent) {
		if (intent != null) {

			if ("FOREGROUND".equals(intent.getAction())) {

				CharSequence text = getText(R.string.foreground_service_started);

				// Notification channels exist only from API 26. Creating a channel whose id
				// "com.landavik" already exists only updates its name and description, so
				// repeating this on every FOREGROUND intent is harmless.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					String CHANNEL_ONE_NAME = getText(R.string.monitor_notification_title).toString();
					NotificationChannel notificationChannel = new NotificationChannel("com.landavik", CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
					notificationChannel.setDescription(getText(R.string.monitor_notification_description).toString());
					notificationChannel.setShowBadge(false);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.createNotificationChannel(notificationChannel);
				}

				// The channel id here must match the one created above, or the notification would
				// not be shown on API 26 and later.
				notificationBuilder = new NotificationCompat.Builder(this, "com.landavik");

				// Tapping opens MonitoringActivity through request code 10; FLAG_UPDATE_CURRENT
				// reuses an existing pending intent with that code and replaces its extras.
				notificationBuilder
						.setContentText(text)
						.setContentTitle(getText(R.string.app_name))
						.setSmallIcon(getNotificationIcon())
						.setColor(getResources().getColor(R.color.notification_red))
						.setAutoCancel(false)
						.setPriority(Notification.PRIORITY_LOW)
						.setOngoing(true)
						.setContentIntent(PendingIntent.getActivity(this, 10, new Intent(this, MonitoringActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));


				Notification notification = notificationBuilder.build();


				// The receiver is registered each time a FOREGROUND intent arrives; a BACKGROUND
				// intent and onDestroy unregister it.
				LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("custom-event-name"));

				// The id passed here is the same one that updateNotification uses with notify, so
				// updates overwrite this foreground notification instead of adding a second one.
				startForeground(R.string.foreground_service_started, notification);
				ForegroundHelper.onForegroundStarted();

				LogFacade.logWithContext(this, "ForegroundService ::handleCommand :: ACTION_FOREGROUND");
			}

			else if ("BACKGROUND".equals(intent.getAction())) {
				// Passing true removes the notification, but the service itself keeps running.
				stopForeground(true);
				LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
				LogFacade.logWithContext(this, "ForegroundService ::handleCommand :: ACTION_BACKGROUND");
			}
		}

	}

	/**
	 * Rebuilds the notification from the stored builder and points its tap target at
	 * LonerApplication's current activity class, which is StartupActivity when none is recorded.
	 */
	public void updateNotification() {
		Notification notification = notificationBuilder.build();
		Intent intentAction = new Intent(this,LonerApplication.getCurrentActivityClass());
		// Uses the same request code 10 as the FOREGROUND notification; FLAG_ONE_SHOT lets this
		// pending intent fire only once.
		PendingIntent pIntent = PendingIntent.getActivity(this,10,intentAction,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		notification.contentIntent =pIntent;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// On any of these six screens, the notification is reposted only while MonitoringActivity
		// has a live instance. For example, on SettingActivity with no MonitoringActivity
		// instance, nothing is posted and the old tap target stays. On any other screen it is
		// always reposted.
		if(LonerApplication.getCurrentActivityClass().equals(SettingActivity.class) ||
				LonerApplication.getCurrentActivityClass().equals(ChangeConfigurationActivity.class) ||
				LonerApplication.getCurrentActivityClass().equals(DuoDevicesActivity.class) ||
				LonerApplication.getCurrentActivityClass().equals(PrivacyPolicyActivity.class) ||
				LonerApplication.getCurrentActivityClass().equals(ChangeLanguageActivity.class) ||
				LonerApplication.getCurrentActivityClass().equals(ForgetBleDevice.class)) {

			if(MonitoringActivity.getInstance() != null ) {
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyMgr.notify(R.string.foreground_service_started, notification);
			}
		}else {
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.notify(R.string.foreground_service_started, notification);
		}
	}

    
    @Override
	public void onCreate() {
		super.onCreate();
	}


    @Override
	public void onDestroy() {
		Log.d("Lifecycle", "Foreground services");
		LogFacade.logWithContext(this, "ForegroundService ::onDestroy");
		// Unregisters the update receiver so broadcasts arriving after destruction no longer reach
		// this service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	    LogFacade.logWithContext(this, "ForegroundService ::onDestroy");

	    stopForeground(true);
		stopSelf();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		LogFiles.debugLog("Lifecycle", "Foreground service :: onLowMemory");

		LogFacade.logWithContext(this,"ForegroundService ::onLowMemory");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		LogFacade.logWithContext(this, "ForegroundService ::onStartCommand");
		// START_NOT_STICKY means the system does not recreate the service after killing it, so the
		// notification only returns with a new FOREGROUND intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Runs when the app's task is removed, for example when it is swiped from recents; the
		// service then drops its notification and stops.
		super.onTaskRemoved(rootIntent);
		Log.d("Lifecycle", "Foreground services on Task Removed");
		LogFacade.logWithContext(this, "ForegroundService ::onTaskRemoved");
		stopForeground(true);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported: returning null gives bindService callers no interface.
		return null;
	}
}
