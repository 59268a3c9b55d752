package com.landavik.utils;

import app.alert.NotificationHelper;
import app.alert.SoundManager;

/**
 * Clears what an alert left behind.
 */
public class AlertCleaner {

    public static void clearSound() {
        SoundManager.stopSound();
    }

    public static void clearNotification() {
        NotificationHelper.cancelNotification();
    }

    /**
     * Stops the sound, then cancels the notification; each step can also run alone.
     */
    public static void cleanup() {
        clearSound();
        clearNotification();
    }
}
