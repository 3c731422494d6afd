/*
 * Turns beacon sightings from a listening filter client into location fixes and beacon
 * notifications. The store callback keeps the set of beacons in range, and on each entry or exit
 * posts an averaging task to a private worker thread, which reports the mean of the beacons'
 * stored positions through updateFix. Each reported fix raises the state to 4 and restarts a
 * ten-second check; when that check finds no key the store can still look up, the state falls back
 * to 2. finish() moves the state from 1 to 2 and then starts the store.
 */
package com.torrira.ucdroid.location.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;
import com.torrira.ucdroid.ble.BeaconSample;
import com.torrira.ucdroid.ble.FilterClient;
import com.torrira.ucdroid.ble.ListeningFilterClient;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.location.LocationSource;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Location source based on beacons. Reports the averaged position of the beacons in range
 * and notifies a BeaconListener about beacon state changes.
 *
 * @see com.torrira.ucdroid.core.location.LocationHub
 *
 */
public class BeaconSource extends LocationSource {

    public interface BeaconListener {
        /** UCode has been added/removed and the state has changed from previous to state */
        void onBeaconChanged(UCode beacon, int previous, int state);
    }

    private ListeningFilterClient beaconStore;
    /**
     * A copy-on-write set lets emitFix iterate on the worker thread without failing if onData
     * changes entries meanwhile.
     */
    private Set<UCode> beacons;
    private BeaconListener listener;
    private Handler handler;
    // Runs the tag lookups, which may reach the tag server, off the main thread
    private Handler worker;

    private final FilterClient.DataListener storeCallback = new FilterClient.DataListener() {

        private final Runnable emitTask = new Runnable() {
            @Override
            public void run() {
                emitFix();
            }
        };

        // Reports the average of all known beacon positions as a new fix
        private void emitFix() {
            // Beacons without a stored sample are skipped, so c counts only located beacons; e.g.
            // two beacons at longitude 10 and 12 with store values 3 and 5 give longitude 11 and
            // accuracy 4. With none located, no fix is reported.
            double cx = 0;
            double cy = 0;
            double cz = 0;
            int c = 0;
            double ca = 0;
            for (UCode beacon : beacons) {
                BeaconSample b = beaconStore.lookup(beacon.getBytes());
                if (b == null)
                    continue;
                c++;
                cx += b.getLongitude();
                cy += b.getLatitude();
                cz += b.getAltitude();
                ca += beaconStore.getValue(beacon.getBytes());
            }
            if (c > 0) {
                LocationFix fix = new LocationFix(cx / c, cy / c, cz / c, ca / c);
                BeaconSource.this.updateFix(fix);
            }
        }

        @Override
        public void onData(byte[] beacon, int previous, int state) {
            UCode ucode;
            // Byte keys that do not form a UCode are dropped without notifying the listener.
            try {
                ucode = new UCode(beacon);
            } catch (UCodeException e) {
                e.printStackTrace();
                return;
            }
            // Only transitions to or from state 0 change the set; a change between two nonzero
            // states reaches only the listener. After the last exit no new fix is computed, and
            // pollTask is left to lower the state.
            if (previous == 0 && state >= 1) {
                beacons.add(ucode);
                if (beacons.size() > 0)
                    worker.post(emitTask);
            }
            if (previous >= 1 && state == 0) {
                beacons.remove(ucode);
                if (beacons.size() > 0)
                    worker.post(emitTask);
            }
            if (listener !=null)
                listener.onBeaconChanged(ucode, previous, state);
        }
    };

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Checks every key the store holds, not just the beacons set; the first key with a
            // sample schedules another check in 10 s.
            List<byte[]> keys = beaconStore.getKeys();
            for (byte key[] : keys) {
                if (beaconStore.lookup(key) != null) {
                    worker.postDelayed(pollTask, 10000);
                    return;
                }
            }
            // No known beacon found anymore: drop back to state 2
            setState(2);
        }
    };

    public BeaconSource(Context context, SourceListener callback, BeaconListener listener,
                        String store, Map<String, String> parameters) {
        super (context, callback);
        // Handler() binds to the looper of the constructing thread, so startAsync runs start()
        // there.
        handler = new Handler();
        beacons = new CopyOnWriteArraySet<>();
        HandlerThread thread = new HandlerThread("BeaconSource");
        thread.start();
        worker = new Handler(thread.getLooper());
        beaconStore = new ListeningFilterClient(context, store);
        beaconStore.setParams(parameters);
        beaconStore.addListener(storeCallback);
        this.listener = listener;
    }

    @Override
    public boolean enable() {
        if (!super.enable()) {
            return false;
        }
        beaconStore.pause();
        return true;
    }


    public Set<UCode> getBeacons() {
        return beacons;
    }

    @Override
    public void unregister() {
        super.unregister();
        beaconStore.removeListener(storeCallback);
        beaconStore.stop();
        worker.removeCallbacks(pollTask);
        // quitSafely lets messages already due run, then ends the worker thread.
        worker.getLooper().quitSafely();
    }

    /**
     * start() moves only from state 0 to 1; LocationHub's callback then calls finish() on reaching
     * state 1.
     */
    public void startAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BeaconSource.this.start();
            }
        });
    }

    public boolean disable() {
        if (!super.disable())
            return false;
        beaconStore.resume();
        return true;
    }

    /**
     * Finish the source and start the beacon store.
     */
    public boolean finish() {
        if (!super.finish())
            return false;
        // If the store fails to start, false is returned with the state already at 2.
        if (!beaconStore.start())
            return false;
        return true;
    }

    protected void updateFix(LocationFix fix) {
        // The state is set before the fix is passed on, because LocationHub's beacon callback
        // forwards fixes only once state 4 has set beaconActive.
        setState(4);
        // restart the timeout that checks whether any beacon is still known
        worker.removeCallbacks(pollTask);
        worker.postDelayed(pollTask, 10000);
        super.updateFix(fix);
    }
}
