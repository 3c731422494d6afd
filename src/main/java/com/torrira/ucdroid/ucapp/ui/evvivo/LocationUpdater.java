/*
 * Subscribes a supplied LocationListener to the GPS and network providers when onResume is called,
 * and removes the subscription in onPause. On each resume it first passes the listener any cached
 * fix under ten minutes old from each enabled provider, then asks that provider for live updates.
 * The two provider-enabled flags are read in the constructor and refreshed on every resume that
 * has fine-location permission, and onPause relies on their last values. A toast asks the user to
 * turn on positioning when either provider is off.
 */
package com.torrira.ucdroid.ucapp.ui.evvivo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.Toast;

/**
 * Requests location updates from the GPS and network providers while resumed
 */

public class LocationUpdater implements LifecycleListener {

    private final LocationManager locationManager;
    private final LocationListener listener;
    /**
     * Holds the values from the most recent check; onPause removes updates only when at least one
     * was true then.
     */
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private final Context context;

    public LocationUpdater(Context context, LocationListener listener) {
        this.locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        this.listener = listener;
        this.context = context;
        this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * app on pause method
     * */
    @Override
    public void onPause() {
        if (listener != null && locationManager != null) {
            if ((gpsEnabled || networkEnabled)) {
                locationManager.removeUpdates(listener);
            }
        }
    }

    /**
     * app on resume method
     * */
    @Override
    public void onResume() {
        //requires fine location permission
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine-location permission nothing is requested, no toast appears and both
            // flags keep their earlier values.
            return;
        }
        if (locationManager != null && listener != null) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsEnabled) {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A cached fix counts as fresh only when its timestamp falls within the last 10 *
                // 60 * 1000 = 600000 ms; a fix taken 12 minutes ago is ignored and the listener
                // waits for a live update.
                if (lastLocation != null && lastLocation.getTime() > System.currentTimeMillis() - 10 * 60 * 1000) {
                    listener.onLocationChanged(lastLocation);
                }
                if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    // Asks for updates at most every 1000 ms with a minimum distance of 0 m, so
                    // movement size does not filter updates.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
                }

            }
            if (networkEnabled) {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null && lastLocation.getTime() > System.currentTimeMillis() - 10 * 60 * 1000) {
                    // With both providers enabled, the listener can get two cached fixes in a row,
                    // GPS first and then network.
                    listener.onLocationChanged(lastLocation);
                }
                if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
                }
            }
            // The prompt appears when either provider is disabled, not only when both are.
            if (!gpsEnabled || !networkEnabled) {
                Toast toast = Toast.makeText(context,
                        "Please enable GPS and Network positioning in your Settings ",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
