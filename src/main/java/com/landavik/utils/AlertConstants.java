package com.landavik.utils;

import android.content.Context;

import app.prefs.PreferenceStore;

/**
 * Alert kinds, modes, ids and the strings shared with the watch and the Connect server.
 */
public class AlertConstants {

    /**
     * The ordinal is the DUO alarm byte and travels in intents as "ALERT_TYPE", so the order must
     * not change. 9 (kAlertTypeNone) is the "nothing pending" value.
     */
    public enum AlertType {
        /**
         * New kinds go after kAlertTypeSosFind (10), so earlier ordinals keep their byte values.
         */
        kAlertTypeEmerency, kAlertTypeFallDetected, kAlertTypeNoMotion, kAlertTypeAcknowledge,
        kAlertTypeSilent, kAlertTypeCheckin, kAlertTypeMissedCheckin, kAlertTypeFallDetetectedAlert,
        kAlertTypeNoMotionAlert, kAlertTypeNone, kAlertTypeSosFind
    }

    public enum AppState { ForegroundState, BackgroundState }

    public enum DeviceType { kNon, kDueBleDevice, kVbttnBleDevice }

    public enum StealthMode { kSosStealthChangeOn, kSosStealChangeOff }

    public enum TimerMode { TimerNone, TimerSpecficTime }

    public enum TimerType {
        kTimerTypeNone, kTimerTypeNever, kTimerTypeOnce, kTimerTypeTwise, kTimerTypeUntilSpecificTime,
        kTimerTypeUntilTurnedOff
    }

    // Notification ids, also used as PendingIntent request codes. ActivityLauncher uses 109-115 itself.
    public static final int NOTIFICATION_ID = 120;
    /**
     * Ids run 120 to 132 and must stay distinct from each other and from 109-115.
     */
    public static final int CHECKIN_NOTIFICATION_ID = 121;
    public static final int TURN_OFF_NOTIFICATION_ID = 122;
    public static final int EMERGENCY_NOTIFICATION_ID = 123;
    public static final int MISSED_CHECKIN_NOTIFICATION_ID = 124;
    public static final int SILENT_ALERT_NOTIFICATION_ID = 125;
    public static final int FALL_PENDING_NOTIFICATION_ID = 126;
    public static final int NO_MOTION_PENDING_NOTIFICATION_ID = 127;
    public static final int FALL_DETECTED_NOTIFICATION_ID = 128;
    public static final int NO_MOTION_NOTIFICATION_ID = 129;
    public static final int LOCATION_OFF_NOTIFICATION_ID = 130;
    public static final int NETWORK_LOST_NOTIFICATION_ID = 131;
    public static final int NETWORK_RESUMED_NOTIFICATION_ID = 132;

    // Activity request codes (the activities also use 1, 2, 101, 102 and 111).
    public static final int REMINDER_REQUEST_CODE = 200;
    /**
     * Each code must differ from the other request codes the activities use.
     */
    public static final int MONITOR_REQUEST = 201;
    public static final int PERMISSION_ON_SETTINGS = 202;

    /** Check-in notes are cut to this many characters. */
    public static final int MAX_NOTE_LENGTH = 80;

    // Alert names sent between phone and watch; each side compares them with equals().
    public static final String ALERT_EMERGENCY = "EMERGENCY ALERT";
    public static final String ALERT_SILENT = "SILENT ALERT";
    public static final String ALERT_CHECKIN = "CHECK-IN";
    public static final String ALERT_MISSED_CHECKIN = "MISSED CHECK-IN";
    public static final String ALERT_FALL_DETECTED = "FALL DETECTED";
    public static final String ALERT_FALL_DETECTED_ALERT = "FALL DETECTED ALERT";
    public static final String ALERT_NO_MOTION = "NO MOTION";
    public static final String ALERT_NO_MOTION_ALERT = "NO MOTION ALERT";
    public static final String ACKNOWLEDGE = "ACKNOWLEDGE";
    public static final String ALERT_DISCONNECTED = "DISCONNECTED";
    /** Alert type of a fall or no-motion countdown on "/PENDING-COUNT"; the title tells which. */
    public static final String PENDING_COUNT = ALERT_FALL_DETECTED;
    public static final String MONITOR_STOP_PAYLOAD = "MONITOR STOP";
    /** A watch check-in that carries no data. */
    public static final String EMPTY_WATCH_DATA = "";

    /** Connect server root; request paths start with "/1/". */
    public static final String DEFAULT_BASE_URL = "https://connect-live.vendor.example";

    /** The server picked in the server list. */
    public static String getServerUrl(Context context) {
        // Unlike getBaseUrl this ignores base_url; with only base_url stored, the two return
        // different servers.
        return PreferenceStore.getString(context, "server_url", DEFAULT_BASE_URL);
    }

    /** The server every Connect request goes to: the listed pick, else the typed URL, else the default. */
    public static String getBaseUrl(Context context) {
        // The base_url lookup runs on every call, even when server_url is set, because Java
        // evaluates arguments first.
        return PreferenceStore.getString(context, "server_url", PreferenceStore.getString(context, "base_url", DEFAULT_BASE_URL));
    }
}
