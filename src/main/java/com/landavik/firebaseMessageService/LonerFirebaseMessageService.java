/*
 * Receives Firebase Cloud Messaging events: a refreshed token re-registers the device with the
 * backend, and a data message may post a local notification. onMessageReceived reads two data keys
 * and calls showNotification only while MonitoringActivity has no live instance. On Android O and
 * later, showNotification first creates the channel that its builder then targets. A termination
 * message also requires the process to be out of the foreground, which isInBackground checks.
 */
package com.landavik.firebaseMessageService;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.landavik.FibaseNetworkConnection.RegisterParam;
import com.landavik.R;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.SplashScreen;
import com.landavik.utils.AlertConstants;

import app.prefs.AppSettings;
import app.prefs.PreferenceStore;

import app.network.ConnectionManager;

import app.alert.DeviceInfo;
import app.alert.LogFacade;

public class LonerFirebaseMessageService extends FirebaseMessagingService {

    /**
     * Rebuilt from scratch on every showNotification call, so no settings carry over from one
     * notification to the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Starts as true, so if the memory-state query throws, the app counts as backgrounded and a
     * termination notification can still be shown. Any importance other than foreground, such as
     * visible or cached, also counts as background.
     */
    private boolean isInBackground() {
        boolean isInBackground = true;
        try {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            isInBackground = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
        }
        return isInBackground;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onNewToken(String token) {

        // The token is sent and stored only after a device_id has been saved. Before that, a
        // refreshed token is dropped here and never reaches AppSettings.
        if (PreferenceStore.getString(this, "device_id", null) != null) {
            ConnectionManager connectionManager = new ConnectionManager();
            RegisterParam registerParam = new RegisterParam();
            registerParam.setDeviceId(PreferenceStore.getString(this, "device_id", null));
            registerParam.setFcmToken(token);
            registerParam.setPlatform("Android");
            registerParam.setDeviceModel(DeviceInfo.getDeviceModel());
            registerParam.setOsVersion(DeviceInfo.getOsVersion());
            connectionManager.registerDevice(AppSettings.getInstance().getAuthToken(), registerParam, null);
            AppSettings.getInstance().setFirebaseToken(token);
            LogFacade.logWithContext(this, "Update Token");
        }
    }

    private int getNotificationIcon() {
        // API 21 and later get the update launcher drawable, and older versions keep the plain
        // launcher icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_update_launcher : R.drawable.ic_launcher;
    }

    private void showNotification(String message) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getText(R.string.monitor_notification_title).toString();
            String description = getText(R.string.monitor_notification_description).toString();
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one passed to the builder below, or the notification
            // has no valid channel on O and later. Importance is raised from LOW to HIGH before
            // registration, so HIGH is what the system receives when the channel is first created.
            NotificationChannel mChannel = new NotificationChannel("com.landavik", name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "com.landavik");
        notificationBuilder.setContentTitle(getText(R.string.app_name))
                .setSmallIcon(getNotificationIcon())
                .setColor(getResources().getColor(R.color.notification_red))
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setPriority(4)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(PendingIntent.getActivity(this, 10, new Intent(this, SplashScreen.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        // Every notification uses the same fixed id, so a new message replaces the one already
        // shown instead of stacking.
        NotificationManagerCompat.from(this).notify(AlertConstants.NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogFacade.log("LonerFirebaseMessageService: Message Receive");
        // The two keys are handled independently. A message carrying both can post twice in a row,
        // and the second post replaces the first because the id is shared.
        String terminationMessage = remoteMessage.getData().get("Termination_Msg");
        String dailyNotification = remoteMessage.getData().get("Daily_notification_message");
        if (terminationMessage != null) {
            LogFacade.log("LonerFirebaseMessageService: Message Receive : Termination message");
            // Termination needs both conditions: no monitoring instance and not in the foreground.
            // The daily message below checks only the monitoring instance.
            if (MonitoringActivity.getInstance() == null && isInBackground()) {
                LogFacade.log("LonerFirebaseMessageService: Message Receive : App Kill state");
                showNotification(remoteMessage.getData().get("Termination_Msg"));
            }
        }
        if (dailyNotification != null) {
            LogFacade.log("LonerFirebaseMessageService: Message Receive : Daily Notification");
            if (MonitoringActivity.getInstance() == null) {
                LogFacade.log("LonerFirebaseMessageService: Message Receive : App Kill state");
                showNotification(remoteMessage.getData().get("Daily_notification_message"));
            }
        }
    }
}
