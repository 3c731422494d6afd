package com.torrira.ucdroid.core.location;

import android.content.Context;
import android.os.Handler;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.location.beacon.BeaconSource;
import com.torrira.ucdroid.location.cache.PlaceLookupProvider;
import com.torrira.ucdroid.location.gms.GmsLocationProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocationHub {
    public interface LocationListener {
        /**
         * Notification of a new location fix
         * @param item the fix
         * @param source the id of the source that has reported this fix
         */
        void onFixChanged(LocationFix item, int source);

        /**
         * Notification of a beacon state change
         * @param beacon the beacon UCode
         * @param previous the previous state of the beacon
         * @param state the new state of the beacon, 0 if the beacon is no longer in range
         */
        void onBeaconsChanged(UCode beacon, int previous, int state);
    }

    // Names of the location sources, indexed by source id
    private final static String providerNames[] = {
            "FUSED", "WIFI", "BLE", "PASSIVE"
    };
    // Names of the source states
    private final static String stateNames[] = {
            "NON_AVAILABLE", "AVAILABLE", "RUNNING_LOW", "RUNNING_MEDIUM", "RUNNING_HIGH"
    };
    private final static LocationHub instance = new LocationHub();

    private Context context;
    private Set<LocationListener> listeners = new HashSet<>();
    private PlaceLookupProvider networkSource = null;
    private BeaconSource beaconSource = null;
    private GmsLocationProvider gpsSource = null;
    private LocationFix lastFix = null;
    private boolean started = false;
    private boolean beaconActive = false;
    private boolean networkActive = false;
    private Handler handler = new Handler();

    private void onStateChanged(int source, int state) {
    }

    private void onFixChanged(int source, LocationFix item) {
    }

    private void dispatchFix(final LocationFix item, final int source) {
        lastFix = item;
        if (isOnMainThread()) {
            for (LocationListener listener : listeners)
                listener.onFixChanged(item, source);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (LocationListener listener : listeners)
                        listener.onFixChanged(item, source);
                }
            });
        }
    }

    // Callback of the network source (source id 3)
    private final LocationSource.SourceListener networkCallback = new LocationSource.SourceListener() {
        @Override
        public void onStateChanged(int state) {
            LocationHub.this.onStateChanged(3, state);
            if (state == 1) {
                networkSource.finish();
            }
            if (state == 4)
                networkActive = true;
            if (state <= 2)
                networkActive = false;
        }

        @Override
        public void onFixChanged(LocationFix item) {
            LocationHub.this.onFixChanged(3, item);
            if(networkActive)
                LocationHub.this.dispatchFix(item, 3);
        }
    };

    private final BeaconSource.BeaconListener beaconListener = new BeaconSource.BeaconListener() {
        @Override
        public void onBeaconChanged(final UCode beacon, final int previous, final int current) {
            if (isOnMainThread())
                for (LocationListener listener : listeners)
                    listener.onBeaconsChanged(beacon, previous, current);
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (LocationListener listener : listeners)
                            listener.onBeaconsChanged(beacon, previous, current);
                    }
                });
            }
        }
    };

    // Callback of the beacon source (source id 2)
    private final LocationSource.SourceListener beaconCallback = new LocationSource.SourceListener() {
        @Override
        public void onStateChanged(int state) {
            LocationHub.this.onStateChanged(2, state);
            if (state == 1) {
                beaconSource.finish();
            }
            if (state == 4)
                beaconActive = true;
            if (state <= 2)
                beaconActive = false;
        }

        @Override
        public void onFixChanged(LocationFix item) {
            LocationHub.this.onFixChanged(2, item);
            if(beaconActive && !networkActive)
                LocationHub.this.dispatchFix(item, 2);
        }
    };

    // Callback of the GPS source (source id 0)
    private final LocationSource.SourceListener gpsCallback = new LocationSource.SourceListener() {
        @Override
        public void onStateChanged(int state) {
            LocationHub.this.onStateChanged(0, state);
            if (state == 1) {
                gpsSource.finish();
            }
        }

        @Override
        public void onFixChanged(LocationFix item) {
            LocationHub.this.onFixChanged(0, item);
            if(!beaconActive && !networkActive)
                LocationHub.this.dispatchFix(item, 0);
        }
    };

    private LocationHub() {
    }

    /**
     * Get the singleton instance
     */
    public static LocationHub getInstance() {
        return instance;
    }

    private boolean isOnMainThread() {
        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }

    /**
     * Initialize the hub: clears the listeners and creates the location sources.
     *
     * @param context    the application context
     * @param store      the store name passed to the beacon source
     * @param parameters options for the beacon store
     * @see BeaconSource
     */
    public void initialize(Context context, String store, Map<String, String> parameters) {
        this.context = context;
        networkActive = false;
        beaconActive = false;
        listeners.clear();
        networkSource = new PlaceLookupProvider(context, networkCallback);
        beaconSource = new BeaconSource(context, beaconCallback, beaconListener, store, parameters);
        gpsSource = new GmsLocationProvider(context, gpsCallback);
        started = true;
    }

    /**
     * Free the hub. Call this sometime after initialize(). This unregisters and drops all sources.
     */
    public void release() {
        context = null;
        this.started = false;
        gpsSource.unregister();
        gpsSource = null;
        beaconSource.unregister();
        beaconSource = null;
        networkSource.unregister();
        networkSource = null;
    }

    /**
     * Start the beacon source asynchronously if it is in state 0.
     */
    public void refresh() {
        if (beaconSource.getState() == 0)
            beaconSource.startAsync();
    }

    /**
     * Register a new listener for location or beacon events.
     *
     * @param listener the instance to register
     */
    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Unregister an existing listener.
     *
     * @param listener the instance to unregister
     */
    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Enable all location sources.
     */
    public void start() {
        networkSource.enable();
        beaconSource.enable();
        gpsSource.enable();
    }

    /**
     * Disable all location sources.
     */
    public void stop() {
        networkSource.disable();
        beaconSource.disable();
        gpsSource.disable();
    }

    /**
     * Get the last dispatched location fix, or null if there is none.
     */
    public LocationFix getLastFix() {
        return lastFix;
    }

    public Set<UCode> getBeacons() {
        // No beacon source before initialize() or after release() (offline mode): no beacons.
        return beaconSource != null ? beaconSource.getBeacons() : new HashSet<UCode>();
    }

    public void registerBeacon(UCode beacon, String name) {
        networkSource.requestLookup(beacon, name);
    }
}
