/*
 * Posts and removes the app's status-bar alerts. Each fire method stores the caller's context in
 * appContext, reads a string resource, and has buildNotification wrap it with a tap intent for the
 * given activity on one high-importance channel. postNotification then shows the result under a
 * fixed id. Alert-style notices pass cancel true, so every other notification is cleared first;
 * device, battery and connection notices pass false and sit beside them. The cancel methods remove
 * single ids through the application context. appContext and notificationBuilder are static state
 * shared by all calls, so each fire method sets appContext before building.
 */
package com.landavik.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.landavik.R;
import com.landavik.activities.MonitoringActivity;

import app.alert.AndroidUtility;
import app.alert.LogFacade;
import app.logging.LogFiles;
import app.prefs.PreferenceStore;

import androidx.core.app.NotificationCompat;

public class ActivityLauncher {
    /**
     * Holds the context from the latest fire call; buildNotification, postNotification and
     * isActivityPending read it rather than taking a context argument.
     */
    private static Context appContext;
    /**
     * Replaced on every buildNotification call, so it only ever describes the most recent
     * notification.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * The ALERT_TYPE extra carries the kAlertTypeFallDetected ordinal so the opened activity can
     * tell which alert was tapped. Because ordinals follow declaration order, reordering AlertType
     * changes the value sent.
     */
    public static void fireFallDetectionPending(Context context, Class<?> activityClass) {

        appContext = context;

        String pending = AndroidUtility.getStringResource(R.string.pending_fall_detection, context);

        // The extra spaces are harmless; playSound is true, so this notice also vibrates when
        // postNotification runs.
        Notification notification = buildNotification(activityClass, pending, true,  AlertConstants.AlertType.kAlertTypeFallDetected.ordinal());

        LogFacade.log("LonerNoificationManager :: fireNotification :: MissedCheck-in :: " + notification);


        // With cancel true, any check-in, emergency or device notice showing is removed before
        // this one appears.
        postNotification(AlertConstants.FALL_PENDING_NOTIFICATION_ID, notification, true);

    }

    /**
     * Same pattern as the fall-pending notice, but under kAlertTypeNoMotion and
     * NO_MOTION_PENDING_NOTIFICATION_ID.
     */
    public static void firePendingNoMotion(Context context, Class<?> activityClass){
        appContext = context;

        String pending = AndroidUtility.getStringResource(R.string.pending_no_motion, context);

        Notification notification = buildNotification(activityClass, pending, true, AlertConstants.AlertType.kAlertTypeNoMotion.ordinal());

        LogFacade.log("LonerNoificationManager :: fireNotification :: MissedCheck-in :: " + notification);
        postNotification(AlertConstants.NO_MOTION_PENDING_NOTIFICATION_ID, notification, true);
    }

    public static void firePowerSaveNotification(Context context, Class<?> activityClass) {

        appContext = context;

        String powerSaveMode = AndroidUtility.getStringResource(R.string.power_save_mode_subject, context);

        // An alertId of 0 is used by every notice without a dedicated AlertType, so the opened
        // activity sees ALERT_TYPE 0 for all of them.
        Notification notification = buildNotification(activityClass, powerSaveMode, true, 0);

        LogFacade.log("LonerNoificationManager :: power mode notification" + notification);

        // Id 115 is a literal here and in cancelPowerSaveNotification; the two must stay equal or
        // the cancel will miss.
        postNotification(115, notification, true);
    }

    public static void fireSilentAlert(Context context, Class<?> activityClass) {


        appContext = context;

        String silent_sent = AndroidUtility.getStringResource(R.string.silent_alert_sent, context);

        // playSound false is the only place that reaches buildNotification's silent branch, so
        // this is the one notice posted without sound or vibration.
        Notification notification = buildNotification(activityClass, silent_sent, false, 0);

        LogFacade.log("LonerNoificationManager :: fireNotification ::Silent :: " + notification);

        postNotification(AlertConstants.SILENT_ALERT_NOTIFICATION_ID, notification, true);


    }

    public static void fireSosRedBattery(Context context, Class<?> activityClass){
        // The connected notice (110) is removed even when the method then returns early because no
        // MonitoringActivity instance exists.
        cancelDeviceConnected();
        // Device and SOS notices are only posted while MonitoringActivity.getInstance() returns an
        // instance; otherwise the call does nothing further.
        if(MonitoringActivity.getInstance()==null){
            return;
        }
        appContext=context;

        String sosredbatterymsg=AndroidUtility.getStringResource(R.string.sos_red_battery_status_notification,context);
        Notification notification = buildNotification(activityClass, sosredbatterymsg, true, 0);

        // cancel false keeps the current alert notice in place; id 112 matches
        // cancelSosRedBattery.
        postNotification(112, notification, false);
    }
    public static void fireSosYellowBattery(Context context, Class<?> activityClass){
        cancelDeviceConnected();
        if(MonitoringActivity.getInstance()==null){
            return;
        }
        appContext=context;

        String sosyellowbatterymsg=AndroidUtility.getStringResource(R.string.sos_yellow_battery_status,context);
        Notification notification = buildNotification(activityClass, sosyellowbatterymsg, true, 0);

        // Id 111 matches cancelSosYellowBattery; a later red-battery call posts 112 without
        // removing this one.
        postNotification(111, notification, false);
    }

    /**
     * Unlike the battery notices, this one leaves the device-connected notice (110) in place.
     */
    public static void fireSosConnectionFail(Context context, Class<?> activityClass){
        if(MonitoringActivity.getInstance()==null){
            return;
        }
        appContext=context;

        String connectionfailmsg=AndroidUtility.getStringResource(R.string.sos_connection_fail_notification,context);
        Notification notification = buildNotification(activityClass, connectionfailmsg, true, 0);

        // Id 114 pairs with cancelSosConnectionFail.
        postNotification(114,notification,false);
    }


    public static void cancelAllNotifications() {
        // Uses LonerApplication's context instead of appContext, so the cancel methods work even
        // if no fire method has stored a context yet.
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the ones built in this class.
        notificationManager.cancelAll();
    }

    public static void cancelCheckinNotification(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlertConstants.CHECKIN_NOTIFICATION_ID);

    }

    public static void cancelTurnOffNotification(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlertConstants.TURN_OFF_NOTIFICATION_ID);

    }

    public static void cancelDeviceConnected(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Literal 110 is the id fireDuoOrVbttnConnected posts under.
        notificationManager.cancel(110);
    }

    public static void cancelDeviceDisconnected(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Literal 109 is the id fireDeviceDisconnected posts under.
        notificationManager.cancel(109);
    }
    public static void cancelEmergencyNotification(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlertConstants.EMERGENCY_NOTIFICATION_ID);
    }

    public static void cancelMissedCheckin(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlertConstants.MISSED_CHECKIN_NOTIFICATION_ID);
    }

    public static void cancelPowerSaveNotification(){
        NotificationManager notificationManager = (NotificationManager)LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(115);

    }

    public static void cancelSosRedBattery(){
        NotificationManager notificationManager = (NotificationManager)LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(112);
    }

    public static void cancelSosYellowBattery(){
        NotificationManager notificationManager = (NotificationManager)LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(111);
    }
    public static void cancelSosConnectionFail(){
        NotificationManager notificationManager = (NotificationManager)LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(114);
    }

    public static void cancelNetworkLost(){
        NotificationManager notificationManager = (NotificationManager)LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlertConstants.NETWORK_LOST_NOTIFICATION_ID);
    }


    /**
     * Builds one notification whose tap opens activityClass with the ALERT_TYPE extra set to
     * alertId, on the shared "com.landavik.alert" channel. It does not post anything;
     * postNotification does that.
     */
    private static Notification buildNotification(Class<?> activityClass, String message, boolean playSound, int alertId) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("notificationID", "notificationID");
        intent.putExtra("ALERT_TYPE", alertId);

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front and
        // delivers the intent to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(appContext, activityClass);

        // Request code 0 and the same activityClass give every call a matching PendingIntent.
        // FLAG_UPDATE_CURRENT therefore overwrites the extras of any earlier one: after a
        // no-motion alert and then a power-save notice, tapping either sends ALERT_TYPE 0.
        final PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create a Notification Channel
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // Channels exist only from Android 8.0 (API 26); on older versions the builder's own sound
        // and priority apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appContext.getText(R.string.alert_notification_title).toString();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id must equal the one given to NotificationCompat.Builder below. Recreating an
            // existing channel keeps its sound and importance, so changes to those take effect
            // only on a fresh install or a new id.
            NotificationChannel mChannel = new NotificationChannel("com.landavik.alert", name, importance);

            mChannel.setShowBadge(false);
            mChannel.setDescription(appContext.getText(R.string.alert_notification_description).toString());
            // On the lock screen, content is hidden and only the notification's existence is
            // shown.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(appContext.NOTIFICATION_SERVICE);
            // Called on every build; Android treats a repeat with the same id as an update, so
            // this is allowed.
            notificationManager.createNotificationChannel(mChannel);
        }

        // Builds the alert notification on the same channel, with the message as text and tap intent
        notificationBuilder = new NotificationCompat.Builder(appContext, "com.landavik.alert");
        // Title is always the app name; the message appears as content text and, expanded, in full
        // through BigTextStyle.
        notificationBuilder.setSmallIcon(getNotificationIcon())
                .setColor(appContext.getResources().getColor(R.color.notification_red))
                .setContentTitle(AndroidUtility.getStringResource(R.string.app_name, appContext))
                .setContentText(message)
                .setPriority(4)
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent);
        // A silent notice has no sound of its own, and its group's alert behaviour keeps the
        // channel's sound and vibration off as well.
        if (!playSound)
            notificationBuilder.setSound(null).setGroup("silent").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        // The returned Notification is independent of later builder changes, so reusing the static
        // builder on the next call does not alter it.
        return notificationBuilder.build();
    }
    /**
     * With cancel true, every notification of the app is removed first, including device and
     * battery ones, so only this one remains. Device, SOS and connection notices pass false so
     * they stay alongside the current alert. Each post but a silent one also asks VibrationManager
     * to vibrate.
     */
    private static void postNotification(int notificationType, Notification notification, boolean cancel) {
        // Clearing runs before notify, so the notification about to be posted is never among those
        // removed.
        if (cancel)
            cancelAllNotifications();
        LogFacade.log("LonerNoificationManager :: fireNotification context ::" + appContext);
        // Relies on the "silent" group name set in buildNotification; renaming the group in one
        // place only would make the silent alert vibrate.
        if (!"silent".equals(notification.getGroup()))
            VibrationManager.getInstance().vibrateAlert();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already showing replaces that notification instead of adding
        // a second one.
        notificationManager.notify(notificationType, notification);
    }
    /**
     * On API 21 (Lollipop) and above ic_update_launcher is used; older versions get ic_launcher.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_update_launcher : R.drawable.ic_launcher;
    }
    /**
     * With FLAG_NO_CREATE, getActivity returns an existing matching PendingIntent or null and
     * never creates one. The result is true only if one already exists for this intent and request
     * code.
     */
    private static boolean isActivityPending(Class<?> activityClass, int requestCode) {
        Intent thisIntent = new Intent(appContext, activityClass);
        PendingIntent pending = PendingIntent.getActivity(appContext, requestCode, thisIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pending != null;
    }
    public static void fireCheckinRequired(Context context, Class<?> activityClass) {

        appContext = context;

        // The message string is the only difference from the other alerts posted with cancel true;
        // the id is CHECKIN_NOTIFICATION_ID.
        String miss_checkin = AndroidUtility.getStringResource(R.string.checkin_required, context);

        Notification notification = buildNotification(activityClass, miss_checkin, true, 0);

        LogFacade.log("LonerNoificationManager :: fireNotification ::Check-in Required :: " + notification);


        postNotification(AlertConstants.CHECKIN_NOTIFICATION_ID, notification, true);

    }
    public static void fireTurnOffNotification(Context context, Class<?> activityClass){
        appContext = context;

        String turn_off_msg =AndroidUtility.getStringResource(R.string.check_turn_off_notification,context);
        Notification notification = buildNotification(activityClass, turn_off_msg, true, 0);

        // Id TURN_OFF_NOTIFICATION_ID pairs with cancelTurnOffNotification.
        postNotification(AlertConstants.TURN_OFF_NOTIFICATION_ID, notification, true);
    }
    public static void fireDuoOrVbttnConnected(Context context, Class<?> activityClass){
        if(MonitoringActivity.getInstance()==null){
            return;
        }
        appContext=context;
        // The device type is read from the stored "defaultdevicename" preference; a missing value
        // (null) posts nothing.
        String deviceName = PreferenceStore.getString(context, "defaultdevicename", null);
        if (deviceName != null) {
            // "DUO" is tested first, so a name containing both markers gets the DUO text. A name
            // with neither, such as "TAG-1", posts nothing; "V.ALRT-12" takes the second branch.
            if (deviceName.contains("DUO")) {
                String duoconnected = AndroidUtility.getStringResource(R.string.duo_connected_notification, appContext);
                Notification notification = buildNotification(activityClass, duoconnected, true, 0);

                // Both branches use id 110, so a new connected notice replaces the previous one
                // whichever device it names.
                postNotification(110, notification, false);
            }
            else if (deviceName.contains("V.ALRT")) {
                String vbttnconnected = AndroidUtility.getStringResource(R.string.vbttn_connected_notification, appContext);
                Notification notification = buildNotification(activityClass, vbttnconnected, true, 0);

                postNotification(110, notification, false);
            }
        }
    }

    /**
     * Leaves the connected notice (110) in place, so both connected and disconnected notices can
     * show together.
     */
    public static void fireDeviceDisconnected(Context context, Class<?> activityClass){

        if(MonitoringActivity.getInstance()==null){
            return;
        }
        appContext = context;
        String deviceName = PreferenceStore.getString(context, "defaultdevicename", null);
        if (deviceName != null) {
            if (deviceName.contains("DUO")) {
                String duodisconnected = AndroidUtility.getStringResource(R.string.duo_disconnected_notification, appContext);
                Notification notification = buildNotification(activityClass, duodisconnected, true, 0);

                postNotification(109, notification, false);
            }
            else if (deviceName.contains("V.ALRT")) {
                // Only the V.ALRT branch clears both battery notices before posting; a DUO
                // disconnect leaves them showing.
                cancelSosYellowBattery();
                cancelSosRedBattery();
                String vbttndisconnected = AndroidUtility.getStringResource(R.string.vbttn_disconnected_notification, appContext);
                Notification notification = buildNotification(activityClass, vbttndisconnected, true, 0);

                postNotification(109, notification, false);
            }
        }
    }

    public static void fireEmergencyAlert(Context context, Class<?> activityClass) {

        appContext = context;

        String emergency = AndroidUtility.getStringResource(R.string.emr_alert_sent, context);

        Notification notification = buildNotification(activityClass, emergency, true, 0);

        // Logs through LogFiles.debugLog under the "Loner ::" tag instead of LogFacade, so this
        // entry ends up wherever that logger writes.
        LogFiles.debugLog("Loner ::", "LonerNoificationManager :: fireNotification :: Emergency :: " + notification);


        postNotification(AlertConstants.EMERGENCY_NOTIFICATION_ID, notification, true);

    }

    public static void fireFallDetectedAlert(Context context, Class<?> activityClass) {

        appContext = context;

        String fall_detected = AndroidUtility.getStringResource(R.string.fall_detected_alert_sent, context);

        // Sends the kAlertTypeFallDetetectedAlert ordinal, which differs from the pending fall
        // notice's kAlertTypeFallDetected.
        Notification notification = buildNotification(activityClass, fall_detected, true, AlertConstants.AlertType.kAlertTypeFallDetetectedAlert.ordinal());

        LogFacade.log("LonerNoificationManager :: fireNotification ::FallDetectedAlert :: " + notification);


        postNotification(AlertConstants.FALL_DETECTED_NOTIFICATION_ID, notification, true);

    }

    public static void fireLocationOff(Context context, Class<?> activityClass)
    {
        appContext = context;

        String locoff = AndroidUtility.getStringResource(R.string.location_off_notification, context);

        Notification notification = buildNotification(activityClass, locoff, true, 0);

        // Posted with cancel true, so showing the location-off notice clears any earlier alert or
        // device notice.
        postNotification(AlertConstants.LOCATION_OFF_NOTIFICATION_ID, notification, true);
    }


    public static void fireMissedCheckin(Context context, Class<?> activityClass) {


        appContext = context;

        String miss_checkin = AndroidUtility.getStringResource(R.string.miss_checkin_alert_sent, context);

        Notification notification = buildNotification(activityClass, miss_checkin, true, 0);

        LogFacade.log("LonerNoificationManager :: fireNotification :: MissedCheck-in :: " + notification);


        postNotification(AlertConstants.MISSED_CHECKIN_NOTIFICATION_ID, notification, true);

    }

    public static void fireNetworkLost(Context context, Class<?> activityClass) {

        appContext = context;

        // The check uses a plain intent for activityClass with the notification id as request code
        // and no action or extras. It only prevents posting when such a PendingIntent already
        // exists.
        if (!isActivityPending(activityClass, AlertConstants.NETWORK_LOST_NOTIFICATION_ID)) {
            String networklost = AndroidUtility.getStringResource(R.string.network_connection_lost_notification, appContext);

            Notification notification = buildNotification(activityClass, networklost, true, 0);


            LogFacade.log("LonerNoificationManager :: fireNotification ::NetworkConnectivityLost :: " + notification);


            // cancel true also removes any network-resumed notice, so lost and resumed never show
            // together from these calls.
            postNotification(AlertConstants.NETWORK_LOST_NOTIFICATION_ID, notification, true);

        }


    }

    public static void fireNetworkResumed(Context context, Class<?> activityClass) {

        appContext = context;

        // Same guard as fireNetworkLost, keyed on NETWORK_RESUMED_NOTIFICATION_ID.
        if (!isActivityPending(activityClass, AlertConstants.NETWORK_RESUMED_NOTIFICATION_ID)) {
            String connected = AndroidUtility.getStringResource(R.string.app_connected, appContext);

            Notification notification = buildNotification(activityClass, connected, true, 0);

            LogFacade.log("LonerNoificationManager :: fireNotification ::NetworkConnectivityResume :: " + notification);


            postNotification(AlertConstants.NETWORK_RESUMED_NOTIFICATION_ID, notification, true);

        }

    }

    public static void fireNoMotionAlert(Context context, Class<?> activityClass) {


        appContext = context;

        String nomotion = AndroidUtility.getStringResource(R.string.no_motion_alert_sent, context);

        // kAlertTypeNoMotionAlert is distinct from the kAlertTypeNoMotion used by the pending
        // notice, so the activity can tell a sent alert from a pending one.
        Notification notification = buildNotification(activityClass, nomotion, true, AlertConstants.AlertType.kAlertTypeNoMotionAlert.ordinal());

        LogFacade.log("LonerNoificationManager :: fireNotification ::NoMotionAlert :: " + notification);

        postNotification(AlertConstants.NO_MOTION_NOTIFICATION_ID, notification, true);

    }
}
