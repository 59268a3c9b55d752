/*
 * Routes logging calls to LogFiles, with or without a Context, and triggers sending of the stored
 * logs.
 */
package app.alert;

import android.content.Context;

import app.logging.LogFiles;

public class LogFacade {

    public static void initLogging(Context context) {
        LogFiles.sendLogs(context);
    }

    public static void logWithContext(Context context, String message) {
        LogFiles.appendLog(context, message);
    }

    public static void log(String message) {
        LogFiles.log(message);
    }
}
