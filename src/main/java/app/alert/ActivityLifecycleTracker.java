/*
 * Logs when the app as a whole moves between foreground and background by counting activity
 * resumes and stops; neither count ever goes down. A transition is logged only while the two
 * counts are equal, that is, when every resumed activity has since stopped.
 */
package app.alert;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.landavik.utils.LonerApplication;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private int resumed;
    private int stopped;

    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        ++stopped;
        logState("Background");
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
        logState("Foreground");
    }

    /**
     * Example: one activity starting from zero logs FOREGROUND on start (0 = 0). Its resume makes
     * the resume count 1, and its stop makes 1 = 1 and logs BACKGROUND.
     */
    private void logState(String state) {
        if (resumed == stopped) {
            LogFacade.log("MyLifecycleHandler :: application is in : " + state.toUpperCase() + " : Current Active screen : " + LonerApplication.getCurrentActivityClass());
        }
    }
}
