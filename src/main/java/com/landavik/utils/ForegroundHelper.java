package com.landavik.utils;

import app.alert.LogFacade;

/**
 * Holds no state; onForegroundStarted only writes a log line.
 */
public class ForegroundHelper {

    /** Called once ForegroundService runs in the foreground with its notification. */
    public static void onForegroundStarted() {
        LogFacade.log("ForegroundHelper :: monitoring notification is up, service runs in the foreground");
    }
}
