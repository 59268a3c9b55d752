package gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.landavik.utils.LonerApplication;

import java.util.ArrayList;

import app.alert.LogFacade;

/**
 * Collects fixes from the GPS and network providers while tracking. Tracking starts when the
 * tracker is made; a paused tracker keeps its fixes, and resuming starts a fresh collection.
 */
public class LocationTracker implements LocationListener {
    /**
     * At the cap the oldest entry is dropped, so the list holds the newest 50 fixes.
     */
    private static final int MAX_FIXES = 50;
    private final LocationManager locationManager;
    private final ArrayList<LocationFix> cachedLocations = new ArrayList<>();

    public LocationTracker() {
        locationManager = (LocationManager) LonerApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Tracking starts here. Without location permission the SecurityException is only logged,
        // and no fixes arrive.
        resumeTracking();
    }

    /**
     * This is the live list, not a copy. It grows as fixes arrive and is emptied by
     * resumeTracking() and stopTracking().
     */
    public ArrayList<LocationFix> getCachedLocations() {
        return cachedLocations;
    }

    public void resumeTracking() {
        pauseTracking();
        // Resuming drops the fixes kept while paused.
        cachedLocations.clear();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only providers the device has are asked. requestLocationUpdates throws for an
                // unknown provider.
                if (locationManager.getAllProviders().contains(provider)) {
                    // Updates come at most every 5000 ms, at any distance moved. They are
                    // delivered on the main looper, and the list is not synchronised.
                    locationManager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            LogFacade.log("LocationTracker :: no location permission: " + e.getMessage());
        }
    }

    public void pauseTracking() {
        locationManager.removeUpdates(this);
    }

    public void stopTracking() {
        pauseTracking();
        cachedLocations.clear();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The list is in arrival order, not fix-time order, so this drops the earliest arrival.
        if (cachedLocations.size() == MAX_FIXES) {
            cachedLocations.remove(0);
        }
        cachedLocations.add(new LocationFix(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
