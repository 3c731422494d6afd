package com.torrira.ucdroid.core.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.torrira.ucdroid.geo.LocationFix;

/**
 * Location base class
 * Location sources report state changes and location fixes to a SourceListener.
 *
 * @see LocationHub
 *
 */
public abstract class LocationSource {
    public interface SourceListener {
        void onStateChanged(int newState);
        void onFixChanged(LocationFix newFix);
    }

    protected Context context;
    // Receives test positions ("a,b,c,d") addressed to a source class by its simple name, from
    // this app only
    private BroadcastReceiver mockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String targetClass = intent.getStringExtra("class");
            String position = intent.getStringExtra("position");
            double longitude;
            double latitude;
            double altitude;
            double accuracy;

            if (enabled) {
                return;
            }
            if (position == null) {
                return;
            }
            String lonLat[] = position.split(",");
            if (lonLat.length != 4) {
                return;
            }
            try {
                longitude = Double.parseDouble(lonLat[0]);
                latitude = Double.parseDouble(lonLat[1]);
                altitude = Double.parseDouble(lonLat[2]);
                accuracy = Double.parseDouble(lonLat[3]);
            } catch (NumberFormatException e) {
                return;
            }
            if (LocationSource.this.getClass().getSimpleName().equals(targetClass)) {
                if (state >= 2) {
                    updateFix(new LocationFix(longitude, latitude, altitude, accuracy));
                }
            }
        }
    };
    private SourceListener callback;
    // last reported fix and state
    private LocationFix lastFix = null;
    private int state = 0;
    private boolean enabled = false;


    protected void updateFix(LocationFix newFix) {
        if (lastFix == newFix)
            return;
        lastFix = newFix;
        if (callback != null) {
            callback.onFixChanged(newFix);
        }
    }

    protected void setState(int newState) {
        if (state == newState)
            return;
        state = newState;
        if (callback != null) {
            callback.onStateChanged(newState);
        }
    }

    public LocationSource(Context context, SourceListener callback) {
        this.context = context;
        this.callback = callback;
        IntentFilter filter = new IntentFilter("ucdroid_location_test");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // a signature permission the app declares and holds: only apps signed alike may send
            context.registerReceiver(mockReceiver, filter,
                    "com.torrira.ucdroid.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Unregister from the OS.
     */
    public void unregister() {
        this.context.unregisterReceiver(mockReceiver);
        this.context = null;
        callback = null;
    }

    /**
     * Set the enabled flag.
     * @return true if the flag was not set before.
     */
    public boolean enable() {
        return !enabled && (enabled = true);
    }

    /**
     * Move from state 0 to state 1.
     * @return true on success.
     */
    protected boolean start() {
        if (state != 0) {
            return false;
        }
        setState(1);
        return true;
    }

    /**
     * Move from state 1 or higher to state 0.
     * @return true on success.
     */
    protected boolean stop() {
        if (state < 1) {
            return false;
        }
        setState(0);
        return true;
    }

    /**
     * Clear the enabled flag.
     * @return true if the flag was set before.
     */
    public boolean disable() {
        if (!enabled)
            return false;
        enabled = false;
        return true;
    }

    /**
     * Move from state 1 to state 2 and clear the enabled flag.
     * @return true on success.
     */
    public boolean finish() {
        if (state != 1)
            return false;
        setState(2);
        enabled = false;
        return true;
    }

    /**
     * get the current state
     * @return the state
     */
    public int getState() {
        return state;
    }
}
