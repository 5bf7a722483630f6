/*
 * Feeds device locations to one listener. start first passes on the cached last fix of every
 * enabled provider, then subscribes this object to each provider so that later fixes arrive
 * through onLocationChanged. Updates are requested on the main looper, so the callbacks run on the
 * main thread whatever thread called start. The status and provider callbacks are left empty; only
 * fixes are passed on.
 */
package io.bugtags.library.obfuscated;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Hands the last known and later locations from LocationManager to its listener.
 */
public class LocationReporter implements LocationListener {

    public interface Listener {
        void updateLocation(Location location);
    }

    private final PlatformConfiguration platformConfiguration;
    private final Listener listener;

    public LocationReporter(PlatformConfiguration platformConfiguration, Listener listener) {
        this.platformConfiguration = platformConfiguration;
        this.listener = listener;
    }

    /**
     * Without the location permission this logs and carries on.
     */
    public void start() {
        LocationManager manager = (LocationManager) platformConfiguration.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) returns only the providers enabled at this moment.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // A provider with no cached fix is still subscribed; it just gives nothing up
                // front.
                if (last != null) {
                    listener.updateLocation(last);
                }
                // Asks for fixes no more often than every 60000 ms and only after at least 100 m
                // of movement.
                manager.requestLocationUpdates(provider, 60000, 100, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Logger.warn("no location permission: ", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.updateLocation(location);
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
