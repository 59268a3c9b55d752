package gps;

import java.util.ArrayList;

public class LocationUtils {

    /** The most accurate fix, the newest of equally accurate ones; null for an empty list. */
    public static LocationFix getBestLocation(ArrayList<LocationFix> fixes) {
        LocationFix best = null;
        for (LocationFix fix : fixes) {
            // A lower accuracy value is the tighter fix. Among equal ones, >= on time lets the
            // newer win, and a full tie goes to the later list entry.
            if (best == null || fix.getAccuracy() < best.getAccuracy()
                    || (fix.getAccuracy() == best.getAccuracy() && fix.getLocation().getTime() >= best.getLocation().getTime())) {
                best = fix;
            }
        }
        return best;
    }

    /** The newest fix; null for an empty list. */
    public static LocationFix getCurrentLocation(ArrayList<LocationFix> fixes) {
        LocationFix newest = null;
        for (LocationFix fix : fixes) {
            // With >=, the later list entry wins when two fixes carry the same time.
            if (newest == null || fix.getLocation().getTime() >= newest.getLocation().getTime()) {
                newest = fix;
            }
        }
        return newest;
    }
}
