package gps;

import android.location.Location;

/**
 * One location fix as the app reports it.
 */
public class LocationFix {
    private final Location location;

    public LocationFix(Location location) {
        // Kept as given, not copied. Every getter reads through to this Location.
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    /** Metres per second. */
    public float getSpeed() {
        return location.getSpeed();
    }

    /** Bearing in degrees, 0 when unknown. */
    public float getHeading() {
        return location.getBearing();
    }

    public int getSatelliteCount() {
        // A location without extras, or without the "satellites" key, counts 0 satellites.
        return location.getExtras() == null ? 0 : location.getExtras().getInt("satellites", 0);
    }
}
