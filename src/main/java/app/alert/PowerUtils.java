/*
 * Reports whether the system battery-saver mode is on, as read from PowerManager.
 */
package app.alert;

import android.content.Context;
import android.os.PowerManager;

public class PowerUtils {



    public static boolean isPowerSaveEnabled(Context context) {


        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isPowerSaveMode();
    }


}
