/*
 * Cancels the app's alert notification, identified by a fixed constant id, through the application
 * context so callers need no context of their own.
 */
package app.alert;

import android.app.NotificationManager;
import android.content.Context;

import com.landavik.utils.AlertConstants;
import com.landavik.utils.LonerApplication;

public class NotificationHelper {

    public static void cancelNotification(){
        NotificationManager notificationManager = (NotificationManager) LonerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AlertConstants.NOTIFICATION_ID);
    }
}
