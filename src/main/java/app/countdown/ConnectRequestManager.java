/*
 * Turns app events such as alerts, notifications, messages, logon, configuration, status and
 * location into server calls and routes each reply to the caller that asked. Most paths end with
 * the access token from preferences, and most bodies start from buildBaseJson's date and device
 * id. The one listener instance handles every reply: it finds the task's callback in the shared
 * map, logs the outcome, drops the entry and forwards the result, while onStart only forwards
 * progress. Alert sends also move a shared counter that drives the application's retry timer, and
 * failed alerts are re-posted unless the error is final.
 */
package app.countdown;

import android.content.Context;
import android.util.Log;

import com.landavik.R;
import com.landavik.utils.LonerApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AndroidUtility;
import app.alert.DeviceInfo;
import app.alert.LogFacade;
import app.alert.ServiceController;
import app.logging.LogFiles;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import gps.LocationFix;
import app.data.AppConfigData;
import app.data.DeviceConfigData;
import app.data.RequestPayload;

/**
 * This is the shared ConnectListener for every RequestTask. Each static send method builds a JSON
 * body, registers its task with its callback in pendingRequests, and then starts the task. The int
 * passed to RequestPayload is the request code, echoed back to onSuccess, onStart and onError.
 */
public class ConnectRequestManager implements ConnectListener {

    /**
     * Entries are removed only by onSuccess or by onError's final branch; a task in onError's
     * retry branch and a task stopped through cancelRequest keep their entries. A reply for a task
     * with no entry is ignored.
     */
    public static HashMap<RequestTask, RequestCallback> pendingRequests = new HashMap<RequestTask, RequestCallback>();
    /**
     * Created on first use by getInstance and passed to every RequestTask, so all replies come
     * back through this one object and the shared map.
     */
    private static ConnectRequestManager instance = null;
    /**
     * The stored access token is appended directly to these prefixes. When no token is stored,
     * string concatenation appends the text "null".
     */
    private static String logoffPath = "/1/logoff?access_token=";
    private static String locationPath = "/1/location?access_token=";
    /**
     * Counts alert sends still awaiting a final outcome. The guarded decrements in onSuccess and
     * onError keep it from going below zero. Example: two alerts sent gives 1 (retry triggered),
     * then 2 (no change); the first success gives 1 (triggered again); the second gives 0 (retry
     * stopped).
     */
    private static int pendingAlertRequestCount = 0;

    /**
     * Posts a logoff with request code 9. This request is never counted or retried, so a failure
     * goes straight to the callback's onError.
     */
    public static void sendLogoff(RequestCallback callback, Context context) {
        LogFacade.log("ConnectRequestManager :: sendLogoff");
        JSONObject json = buildBaseJson(context);

        try {

            // The shutdown reason depends only on whether location is enabled at the moment of the
            // call, not on how the logoff was started.
            if (AndroidUtility.isLocationEnabled(context)) {
                json.put("shutdown_reason", "button_shut_off");
            } else {
                json.put("shutdown_reason", "no_shutdown");
            }

        } catch (JSONException e) {
            // A failed put is only printed. The request still goes out, without the
            // shutdown_reason field.
            e.printStackTrace();
        }
        String body = json.toString();
        // The token is read at send time, so a token stored after an earlier send is used here.
        String path = logoffPath + PreferenceStore.getString(context, "access_token", null);
        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 9));
        // The entry is stored before sendRequest, so a reply or progress event raised during or
        // after the send can find its callback.
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);

    }

    /**
     * The "fdu" object is taken from the cached settings and changed in place, so the new timeout
     * is already in the local settings before the server answers. Any exception, such as a missing
     * "fdu" key, is logged and no request is sent, so the callback is never called.
     */
    public static void sendCheckInTimeout(RequestCallback callback, Context context, int checkInTimeout) {
        JSONObject fduObj;
        try {
            // getJSONObject throws JSONException when "fdu" is absent or is not an object; the
            // catch below handles that.
            fduObj = AppSettings.getInstance().getSettingsJson().getJSONObject("fdu");
            fduObj.put("manual_checkin_timeout", checkInTimeout);
            JSONObject json = new JSONObject();
            // Only the "fdu" section is sent here, while saveConfiguration sends both "fdu" and
            // "mobile".
            json.put("fdu", fduObj);

            String body = json.toString();

            String path = "/1/configuration/" + PreferenceStore.getString(context, "device_id", null) + "?access_token=" +
                    PreferenceStore.getString(context, "access_token", null);

            // Request code 13 is shared with saveConfiguration, so a callback cannot tell these
            // two apart by code.
            RequestTask task = new RequestTask(getInstance(), context, AndroidUtility.getStringResource(R.string.save_configuration_server, context),
                    new RequestPayload(body, AndroidUtility.getNowTimestamp(), 13));
            pendingRequests.put(task, callback);
            task.sendRequest("put", path, body);
        } catch (Exception e) {
            LogFacade.logWithContext(context, "SetTimerActivity :: Error while sending check-in value to server " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts a missed check-in alert to /1/alert with code 6. Because code 6 is retryable, onError
     * re-posts a failed send instead of reporting it.
     */
    public static void sendMissedCheckIn(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "missed_check_in");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = json.toString();

        String path = "/1/alert?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 6));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);

        // Of all the send methods, only the alert ones bump the counter: missed check-in (6), no
        // motion (24), silent (19), emergency (11) and fall detected (23). These are the codes
        // isRetryableAlert accepts, so each must be decremented in onSuccess or in onError's final
        // path.
        pendingAlertRequestCount++;
        updateRetryTimer();
    }

    /**
     * Code 24 on /1/alert is counted and retried. sendNoMotionNotification posts a similar event
     * to /1/notification with code 22, which is neither counted nor retried.
     */
    public static void sendNoMotionAlert(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "no_motion_occurred");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/alert?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 24));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);

        pendingAlertRequestCount++;
        updateRetryTimer();
    }

    /**
     * Builds its own body instead of using buildBaseJson because the date comes from
     * getTimestampAfter(3), not the current timestamp. Code 17 is shared with sendMessage and
     * sendAlarmAcknowledgedWithNote.
     */
    public static void sendCheckInMessage(RequestCallback callback, Context context, String checkinMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("date", AndroidUtility.getTimestampAfter(3));
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));
            json.put("message", checkinMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/message?access_token=" + PreferenceStore.getString(context, "access_token", null);

        // Unlike sendMessage, this passes the check-in note string as the task's message; the
        // endpoint, body shape and code are otherwise the same.
        RequestTask task = new RequestTask(getInstance(), context, String.valueOf(context.getText(R.string.msg_check_in_note)),
                new RequestPayload(body, AndroidUtility.getNowTimestamp(), 17));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Same body, endpoint and code 17 as sendCheckInMessage, but the task gets a null message.
     */
    public static void sendMessage(RequestCallback callback, Context context, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("date", AndroidUtility.getTimestampAfter(3));
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/message?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 17));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Uses the notification endpoint with code 10, so the alert counter is not touched and a
     * failure is reported to the callback, not retried.
     */
    public static void sendPotentialEmergency(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "potential_emergency");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 10));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /**
     * Notification with code 21; it is neither counted nor retried.
     */
    public static void sendPendingFallNotification(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "pending_fall_detected");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 21));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /**
     * Notification with code 22; it is neither counted nor retried.
     */
    public static void sendNoMotionNotification(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "no_motion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 22));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /**
     * Silent alert with code 19, one of the five codes counted and retried.
     */
    public static void sendSilentAlert(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "silent_alert");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();
        String path = "/1/alert?access_token=" + PreferenceStore.getString(context, "access_token", null);
        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 19));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);

        pendingAlertRequestCount++;
        updateRetryTimer();
    }

    /**
     * Same body and endpoint as sendAlarmAcknowledged and sendAlarmAcknowledgedWithNote. Only the
     * request code (27 here, 5 and 17 there) and the task message differ, and callbacks can branch
     * on that code.
     */
    public static void sendAlarmAcknowledgedNotification(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "alarm_acknowledged");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 27));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Same body shape as the other message senders but with code 26, so the callback can tell a
     * support message apart.
     */
    public static void sendSupportMessage(RequestCallback callback, Context context, String supportMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("date", AndroidUtility.getTimestampAfter(3));
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));
            json.put("message", supportMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = json.toString();

        String path = "/1/message?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 26));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Returns a new object holding the current timestamp and the stored device id. If no device id
     * is stored, org.json's put with a null value leaves the key out. The method always returns an
     * object, never null, even when a put fails.
     */
    private static JSONObject buildBaseJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("date", AndroidUtility.getNowTimestamp());
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * callback must not be null, because equals is called on it. Only the first matching task in
     * HashMap iteration order is cancelled, and its map entry is kept. If no task matches, nothing
     * happens.
     */
    public static void cancelRequest(RequestCallback callback) {
        Iterator it = pendingRequests.entrySet().iterator();
        RequestTask task = null;

        while (it.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry pairs = (Map.Entry) it.next();
            if (callback.equals(pairs.getValue())) {
                task = (RequestTask) pairs.getKey();

                if (task != null) {
                    task.cancel();
                }

                // Stops after one match, so other tasks registered with the same callback keep
                // running.
                break;
            }
        }
    }

    /**
     * Lazy creation without locking. Every sender passes the result to RequestTask, which keeps
     * every reply on this one listener.
     */
    private static ConnectRequestManager getInstance() {
        if (instance == null) {
            instance = new ConnectRequestManager();
        }

        return instance;
    }

    /**
     * Called after every change to pendingAlertRequestCount. A count above one changes nothing.
     */
    public static void updateRetryTimer() {
        /*
         * Stop the retry timer when no retryable alert is pending
         * and start it when the first one is enqueued.
         */
        LogFiles.debugLog("Loner", "ConnectRequestManager :: isRetryTimerStartOrStopNeeded  pendingAlertRequestCount = " + pendingAlertRequestCount);
        if (pendingAlertRequestCount == 0) {
            LonerApplication.instance.stopRetry();
        } else if (pendingAlertRequestCount == 1) {
            LonerApplication.instance.triggerRetry();
        }
    }


    /**
     * The only sender that posts without an access token, using an activation code instead. Code
     * 1, with a progress message from the registering_device resource.
     */
    public static void registerDevice(RequestCallback callback, Context context, String activationCode) {
        String path = "/1/register";
        JSONObject json = new JSONObject();
        try {
            json.put("activation_code", activationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        RequestTask task = new RequestTask(getInstance(), context, AndroidUtility.getStringResource(R.string.registering_device, context),
                new RequestPayload(body, AndroidUtility.getNowTimestamp(), 1));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * A GET with a null body and no access token, code 25. The query selects the Android entry.
     */
    public static void checkAppVersion(RequestCallback callback, Context context) {
        String body = null;

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 25));
        pendingRequests.put(task, callback);
        task.sendRequest("get", "/1/landavik/version?type=android", body);
    }

    /**
     * GET of this device's configuration with code 3 and no task message.
     * fetchConfigurationWithProgress is the same request with a progress string.
     */
    public static void fetchConfiguration(RequestCallback callback, Context context) {
        String body = null;

        String path = "/1/configuration/" + PreferenceStore.getString(context, "device_id", null) + "?access_token=" +
                PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context,
                null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 3));
        pendingRequests.put(task, callback);
        task.sendRequest("get", path, body);
    }

    /**
     * Same request and code 3 as fetchConfiguration, so the callback cannot tell them apart by
     * code; only the task message differs.
     */
    public static void fetchConfigurationWithProgress(RequestCallback callback, Context context) {
        String body = null;

        String path = "/1/configuration/" + PreferenceStore.getString(context, "device_id", null) + "?access_token=" +
                PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, String.valueOf(context.getText(R.string.fetching_configuration_server)),
                new RequestPayload(body, AndroidUtility.getNowTimestamp(), 3));
        pendingRequests.put(task, callback);
        task.sendRequest("get", path, body);
    }

    /**
     * The token goes both in the query and in the body. shutdown_reason is always
     * "button_shut_off" here, whereas sendLogoff picks it from the location state.
     */
    public static void requestLogon(RequestCallback callback, Context context) {

        LogFacade.log("ConnectRequestManager :: requestLogon");
        JSONObject json = buildBaseJson(context);

        try {
            json.put("access_token", PreferenceStore.getString(context, "access_token", null));
            json.put("shutdown_reason", "button_shut_off");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();
        String path = "/1/logon?access_token=" + PreferenceStore.getString(context, "access_token", null);
        RequestTask task = new RequestTask(getInstance(), context, AndroidUtility.getStringResource(R.string.log_on, context),
                new RequestPayload(body, AndroidUtility.getNowTimestamp(), 2));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Notification with code 4; it is neither counted nor retried.
     */
    public static void sendManualCheckInPending(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "manual_check_in_pending");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 4));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /**
     * The caller supplies the notification type, so any string the server accepts can be sent
     * under code 16.
     */
    public static void sendNotificationType(RequestCallback callback, Context context, String notificationType) {
        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", notificationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload keeps a null body even though the JSON string is posted. A retry or anything
        // else reading getPayload().getBody() sees null.
        String body = null;

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 16));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, json.toString());
    }

    /**
     * Code 5. The same payload is also sent under codes 17 and 27 by the sibling senders.
     */
    public static void sendAlarmAcknowledged(RequestCallback callback, Context context) {
        System.out.println("***************Send alarm acknowledged*******************");
        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "alarm_acknowledged");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 5));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Uses code 17 and the check-in note message, so its callback sees the same code as the
     * message senders.
     */
    public static void sendAlarmAcknowledgedWithNote(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "alarm_acknowledged");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, String.valueOf(context.getText(R.string.msg_check_in_note)),
                new RequestPayload(body, AndroidUtility.getNowTimestamp(), 17));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /**
     * Posts "alert_acknowledged", a different type from the "alarm_acknowledged" senders, with
     * code 12.
     */
    public static void sendAlertAcknowledged(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "alert_acknowledged");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/notification?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 12));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * Copies twelve app settings into the cached "fdu" object and two device settings into the
     * cached "mobile" object, changing both in place, then PUTs both sections with code 13. Only
     * JSONException is caught here, so any other exception reaches the caller.
     */
    public static void saveConfiguration(RequestCallback callback, Context context, DeviceConfigData deviceConfigData, AppConfigData appConfigData) {
        JSONObject fduObj, mobileObj;
        try {
            fduObj = AppSettings.getInstance().getSettingsJson().getJSONObject("fdu");
            mobileObj = AppSettings.getInstance().getSettingsJson().getJSONObject("mobile");


            fduObj.put("emergency_alarm_enabled", appConfigData.isEmergencyAlarmEnabled());
            fduObj.put("gps_motion_cutoff_speed", appConfigData.getGpsMotionCutoffSpeed());
            fduObj.put("manual_checkin_enabled", appConfigData.isManualCheckinEnabled());
            fduObj.put("manual_checkin_timeout", appConfigData.getManualCheckinTimeout());
            fduObj.put("use_gps_as_motion", appConfigData.isUseGpsAsMotion());
            fduObj.put("fall_detection_enabled", appConfigData.isFallDetectionEnabled());
            fduObj.put("silent_alarm_enabled", appConfigData.isSilentAlarmEnabled());
            fduObj.put("no_motion_enabled", appConfigData.isNoMotionEnabled());
            fduObj.put("no_motion_timeout", appConfigData.getNoMotionTimeout());
            fduObj.put("motion_sensitivity", appConfigData.getMotionSensitivity());
            fduObj.put("visual_alarm_enabled", appConfigData.isVisualAlarmEnabled());
            fduObj.put("low_battery_alarm_level", appConfigData.getLowBatteryAlarmLevel());

            // The two "mobile" values come from deviceConfigData, while every "fdu" value above
            // comes from appConfigData.
            mobileObj.put("alarm_sound_enabled", deviceConfigData.isAlarmSoundEnabled()); //Device data
            mobileObj.put("alarm_vibration_enabled", deviceConfigData.isAlarmVibrationEnabled());

            JSONObject json = new JSONObject();
            json.put("fdu", fduObj);
            json.put("mobile", mobileObj);
            String body = json.toString();

            String path = "/1/configuration/" + PreferenceStore.getString(context, "device_id", null) + "?access_token=" +
                    PreferenceStore.getString(context, "access_token", null);

            RequestTask task = new RequestTask(getInstance(), context, AndroidUtility.getStringResource(R.string.save_configuration_server, context),
                    new RequestPayload(body, AndroidUtility.getNowTimestamp(), 13));
            pendingRequests.put(task, callback);
            task.sendRequest("put", path, body);
        } catch (JSONException e) {
            LogFacade.logWithContext(context, "Configuration  :: Sending a configuration value " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * PUT to /1/device with code 18, which sendTextMessage also uses. Any field whose DeviceInfo
     * value is null is left out by put.
     */
    public static void sendDeviceInfo(RequestCallback callback, Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));
            json.put("mobile_manufacturer", DeviceInfo.getManufacturer());
            json.put("mobile_model", DeviceInfo.getDeviceModel());
            json.put("mobile_os_version", DeviceInfo.getOsVersion());
            json.put("loner_mobile_application_version", DeviceInfo.getLonerAppVersion());
            json.put("mobile_phone_number", DeviceInfo.getPhoneNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/device?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 18));
        pendingRequests.put(task, callback);

        task.sendRequest("put", path, body);
    }

    /**
     * Battery is read through the application context, not the context argument. Example: a
     * reading of 87.6 is rounded to 88 and sent as the string "88".
     */
    public static void sendStatus(RequestCallback callback, Context context) {

        int batteryLevel = Math.round(AndroidUtility.getBatteryLevel(LonerApplication.getAppContext()));
        int gpsSignal = ServiceController.getSignalStrength();
        // The signal must lie in 0..4. Any other value, for example -1 or 5, is sent as 0, while 3
        // passes through as 3.
        if(gpsSignal <0 || gpsSignal>4){
            gpsSignal = 0;
        }
        JSONObject json = buildBaseJson(context);
        try {
            json.put("battery_level_internal", "" + batteryLevel);
            // Sent as a number under the "gprs_strength" key, while battery is sent as a string.
            json.put("gprs_strength", gpsSignal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/status?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 7));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /**
     * Emergency alert with code 11, counted and retried like the other four alert codes.
     */
    public static void sendEmergencyAlert(RequestCallback callback, Context context) {
        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "emergency_alert");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/alert?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 11));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);

        pendingAlertRequestCount++;
        updateRetryTimer();
    }

    /**
     * Fall detected alert with code 23. It is counted only after sendRequest returns, the same
     * order as the other alert senders.
     */
    public static void sendFallDetectedAlert(RequestCallback callback, Context context) {

        JSONObject json = buildBaseJson(context);
        try {
            json.put("type", "fall_detected_alert");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = json.toString();

        String path = "/1/alert?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 23));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
        pendingAlertRequestCount++;
        updateRetryTimer();
    }

    /**
     * Code 18 is shared with sendDeviceInfo, so a callback must not rely on the code alone to tell
     * them apart.
     */
    public static void sendTextMessage(RequestCallback callback, Context context, String textMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("date", AndroidUtility.getTimestampAfter(3));
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));
            json.put("message", textMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();

        String path = "/1/message?access_token=" + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 18));
        pendingRequests.put(task, callback);

        task.sendRequest("post", path, body);
    }

    /**
     * The date is the current UTC time when sending, not the time of the fix. Every value is sent
     * as a string, and heading and satellites are sent as "" when they are not positive, so a
     * heading of exactly 0.0 is sent as "".
     */
    public static void sendLocation(RequestCallback callback, Context context, LocationFix fix) {
        String date = AndroidUtility.formatUtcDateTime(new Date(System.currentTimeMillis()));
        String heading = "";
        if (fix.getHeading() > 0.0) {
            heading = "" + fix.getHeading();
        }
        String satellites = "";
        if (fix.getSatelliteCount() > 0) {
            satellites = "" + fix.getSatelliteCount();
        }
        // m/s to km/h
        int speed = (int) (fix.getSpeed() * 3.6f);

        // Only values below -1 are reset. Example: -2 m/s gives -7.2, truncated to -7, and is sent
        // as "0".
        if (speed < -1) {
            speed = 0;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("device_id", PreferenceStore.getString(context, "device_id", null));
            json.put("latitude", "" + fix.getLatitude());
            json.put("longitude", "" + fix.getLongitude());
            json.put("speed", "" + speed);
            json.put("heading", heading);
            json.put("satellite_count", satellites);
            json.put("date", date);

            LogFiles.debugLog("Loner", "Date time format :: " + date);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();
        // Location posts use code 8. They are neither counted nor retried.
        String path = locationPath + PreferenceStore.getString(context, "access_token", null);

        RequestTask task = new RequestTask(getInstance(), context, null, new RequestPayload(body, AndroidUtility.getNowTimestamp(), 8));
        pendingRequests.put(task, callback);
        task.sendRequest("post", path, body);
    }

    /***** Response from server *******/

    @Override
    public void onSuccess(int alertType, JSONObject response, String raw, RequestTask task) {

        // A reply is handled only while its task is still in the map. The counter is settled
        // first, then the entry is removed and the outcome logged, and the caller is notified
        // last.
        LogFiles.debugLog("Loner", "ConnectRequestManager :: onSuccess  AlertType = " + getAlertTypeName(alertType) + " (" + alertType + ")");

        RequestCallback callback = pendingRequests.get(task);
        if (callback != null) {

            // Non-alert codes never touch the counter. The zero check keeps the count at zero or
            // above even if a reply arrives for an alert that was never counted.
            if (pendingAlertRequestCount != 0 && isRetryableAlert(alertType)) {
                pendingAlertRequestCount--;
                LogFiles.debugLog("Loner", "ConnectRequestManager :: onSuccess  pendingAlertRequestCount = " + pendingAlertRequestCount);
                updateRetryTimer();
            }
            // Removed before the callback runs, so a cancelRequest or lookup made from inside the
            // callback cannot match this finished task.
            pendingRequests.remove(task);
            // For a retried alert the payload timestamp was reset at the last re-post, so the log
            // shows the time of the final attempt.
            AndroidUtility.logAlertOperation(alertType, true, task.getPayload().getTimestamp(), getAlertTypeName(alertType));

            callback.onSuccess(alertType, response, raw);
        }
    }

    /**
     * Forwards progress without touching the map or the counter. Tasks with no entry are ignored.
     */
    @Override
    public void onStart(int requestCode, String message, RequestTask task) {

        RequestCallback callback = pendingRequests.get(task);
        LogFiles.debugLog("Loner", "ConnectRequestManager :: onStart  staskId = " + requestCode);

        if (callback != null) {
            callback.onProgress(requestCode, message);
        }
    }

    /**
     * errorDescription must not be null, since trim is called on it. Text that starts with "{" but
     * is not valid JSON makes the JSONObject constructor throw JSONException out of this method.
     */
    @Override
    public void onError(int requestCode, String errorDescription, String errorCode, String errorAdditionalDescription, RequestTask task) throws JSONException {

        LogFiles.debugLog("Loner", "ConnectRequestManager :: onError  staskId = " + requestCode);

        // errorDescription is a JSON error body, except plain text such as "SSL ERROR", which stands
        // in as its own "error" value so that the checks below are reached.
        JSONObject jsonResponse = !errorDescription.trim().startsWith("{")
                ? new JSONObject().put("error", errorDescription) : new JSONObject(errorDescription);
        // If the task has no entry, for example because it was already answered, the error is
        // dropped and no retry happens.
        RequestCallback callback = pendingRequests.get(task);
        if (callback != null) {

            // An error is final for an SSL error, an access_denied body, or any non-alert code.
            // Example: {"error":"server_error"} on status code 7 is reported, while the same body
            // on emergency code 11 goes to the retry branch.
            if (errorDescription.equalsIgnoreCase("SSL ERROR") ||
                    jsonResponse.optString("error").equalsIgnoreCase("access_denied") ||
                    !isRetryableAlert(requestCode)) {

                // By default the raw description goes to the caller. Only "invalid_request" is
                // replaced with a readable label.
                String errorType = errorDescription;


                // A body without an "error" key reads as "" here and in the condition above.
                if (jsonResponse.optString("error").equalsIgnoreCase("invalid_request")) {
                    errorType = "Invalid Request";
                }

                // Reached for an alert code only when the error is SSL or access_denied, so such
                // an alert stops counting toward the retry timer.
                if (pendingAlertRequestCount != 0 && isRetryableAlert(requestCode)) {
                    pendingAlertRequestCount--;
                    updateRetryTimer();
                }
                pendingRequests.remove(task);
                AndroidUtility.logAlertOperation(requestCode, false, task.getPayload().getTimestamp(), getAlertTypeName(requestCode));
                callback.onError(requestCode, errorType, errorCode, errorAdditionalDescription);
            } else {

                // Retry branch: the map entry and the counter are left as they are, so the retry
                // timer keeps running and the same callback stays bound to this task.
                Log.v("Loner", "onError Alert Retry required ");

                LogFiles.debugLog("Loner", "ConnectRequestManager : OnError :: AlertType = " + ConnectRequestManager.getAlertTypeName(requestCode) + " (" + requestCode + ")");

                // Only the five alert codes get here, and each was first posted to /1/alert, so
                // this rebuilt path matches. The token is read again, so a newly stored token is
                // used.
                String path = "/1/alert?access_token=" + PreferenceStore.getString(LonerApplication.getAppContext(), "access_token", null);
                task.getPayload().setTimestamp(AndroidUtility.getNowTimestamp());
                // The same task is sent again, so its map entry still matches. Each further
                // failure returns to onError and is re-posted, until a success or an SSL or
                // access_denied error ends it.
                task.sendRequest("post", path, task.getPayload().getBody(), requestCode);
            }
        }
    }

    /**
     * These five codes must match exactly the senders that increment pendingAlertRequestCount.
     * Otherwise the counter would never return to zero, or would be decremented for a send that
     * was never counted.
     */
    public static boolean isRetryableAlert(int serviceCode) {
        switch (serviceCode) {
            case 6:     //--- Missed checkin alert
                return true;
            case 11:    //--- Emergency alert
                return true;
            case 23:    //--- Fall detected alert
                return true;
            case 24:    //--- No motion alert
                return true;
            case 19:    //--- Silent alarm
                return true;
            default:
                return false;
        }
    }

    /**
     * Used only to label log lines. Every code outside the five alert codes shares the
     * NON_ALERT_REQUEST label.
     */
    public static String getAlertTypeName(int serviceCode) {
        switch (serviceCode) {
            case 6:     //--- Missed checkin alert
                return "MISSED_CHECKIN_ALERT";
            case 11:    //--- Emergency alert
                return "EMERGENCY_ALERT";
            case 23:    //--- Fall detected alert
                return "FALL_DETECTED_ALERT";
            case 24:    //--- No motion alert
                return "NO_MOTION_ALERT";
            case 19:    //--- Silent alarm
                return "SILENT_ALERT";
            default:
                return "NON_ALERT_REQUEST";
        }
    }
}
