package cyralix.servo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cyralix.servo.location.model.GeoLocation;

/**
 * The device's location, shared by every screen: the last fix of any enabled provider, kept up to
 * date once startLocationUpdates has been called with the location permission granted.
 */
public class LocationProvider implements LocationListener {

    private static LocationProvider instance;

    private Location location;

    /**
     * The instance is created on first use. The method is synchronized so two threads never make
     * two of them.
     */
    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    public void startLocationUpdates(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are listed, so a provider enabled later gets no updates until
            // this runs again.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // The newest of the last known fixes wins. Here an older fix never replaces a
                // newer one.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // Updates come on the main looper, so onLocationChanged runs on the UI thread.
                // They arrive about every 60000 ms and after about 100 m of movement.
                locationManager.requestLocationUpdates(provider, 60000L, 100f, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Without the permission, the loop stops at the provider that throws. Any fix kept
            // before that stays.
            e.printStackTrace();
        }
    }

    /** The last fix, or null before the first one. */
    public Location getLocation() {
        return location;
    }

    /** The last fix as the endpoints' GeoLocation, or null before the first one. */
    public GeoLocation getGeoLocation() {
        if (location == null) {
            return null;
        }
        // Latitude and longitude are narrowed from double to float, which holds about seven
        // significant digits.
        return new GeoLocation().setLatitude((float) location.getLatitude())
                .setLongitude((float) location.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any new fix replaces the stored one, from whichever provider, without comparing times.
        this.location = location;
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
