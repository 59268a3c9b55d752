package app.alert;

import android.content.Context;
import android.os.PowerManager;

public class PowerUtils {



    /**
     * Reports whether battery saver is on. PowerManager.isPowerSaveMode needs API 21 or later.
     */
    public static boolean isPowerSaveEnabled(Context c) {


        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        boolean powerSaveMode = pm.isPowerSaveMode();
        return powerSaveMode;
    }


}
