/*
 * Runs a repeating loop on its own thread that tries to move the device onto a better Wi-Fi
 * network. Unless the device is offline, each cycle asks for one location fix through the handler,
 * posts it to the congestion API and keeps the returned nodes. At the same time a Wi-Fi scan keeps
 * only strong, named access points, and a two-count latch waits for both halves.
 * findConnectableNetwork then picks a saved network whose node has room and enough bandwidth per
 * client, and connectTo switches to it while a one-count latch waits for a state broadcast. Each
 * cycle ends by sleeping for the stored redetection period.
 */
package com.torrira.ucdroid.ucapp.opaasio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.api.JsonOptReader;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnectionManager {

    private Context context;
    /**
     * Node list from the latest congestion response. It is reset to null each cycle and stays null
     * when the request fails, which skips the network search.
     */
    private JSONArray nodes;
    private WifiManager wifiManager;
    /**
     * Filtered scan results for the current cycle; null until the scan receiver runs.
     */
    private List<ScanResult> scanResults;
    /**
     * Bound to the looper of the thread that built the manager (the service's onCreate), so
     * location requests and their cleanup run there rather than on the loop thread.
     */
    private Handler handler = new Handler();
    /**
     * Replaced before each wait. The location path, the scan receiver and the state receiver count
     * it down.
     */
    private CountDownLatch connectLatch;
    /** Longest wait for the location, scan and connection reactions. */
    private static final long WAIT_SECONDS = 60;
    /**
     * Non-null only while a location request is active. The callback checks it to ignore results
     * that arrive after the request ended.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Set by the loop thread when it begins and cleared by stop. The loop checks it before each
     * cycle.
     */
    private boolean running = false;
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);
            // Only the first result of a cycle counts; later ones would count the latch down again.
            if (locationClient == null) {
                return;
            }
            if (result != null) {
                Location location = result.getLastLocation();
                if (location != null) {
                    // Removing updates and clearing the client at once means this cycle's latch is
                    // counted down later by the response listener or the error listener.
                    locationClient.removeLocationUpdates(locationCallback);
                    locationClient = null;
                    RequestQueue requestQueue = ImageCache.getInstance().getRequestQueue();
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    int radius = 1000;
                    try {
                        // %s with String.valueOf keeps a dot as the decimal separator whatever the
                        // default locale, whereas %f could write a comma into the JSON.
                        String entity = String.format("{\"latitude\":%s,\"longitude\":%s,\"radius\":%d}",
                                String.valueOf(latitude), String.valueOf(longitude), radius);
                        CongestionRequest request = new CongestionRequest(
                                Request.Method.POST, new JSONObject(entity),
                                nodesListener, errorListener);
                        requestQueue.add(request);
                    } catch (JSONException e) {
                    }
                    return;
                }
            }
            // Reached when the result holds no location: ends the request and counts the latch
            // down once.
            releaseLocation();
        }
    };

    private final Response.Listener<JSONObject> nodesListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject nodesResponse) {
            // Replaces any earlier node list with the array from this response, then counts down
            // the location half of the latch.
            JSONArray nodes = JsonOptReader.optJSONArray(nodesResponse, "nodes");
            WifiConnectionManager.this.nodes = nodes;
            releaseLocation();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A failed request also counts the latch down, so the cycle goes on with nodes still
            // null.
            releaseLocation();
        }
    };

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // Keeps only named access points at signal level 3 or 4 on the 0 to 4 scale.
                    // For example, a network at level 2 is removed.
                    scanResults = wifiManager.getScanResults();
                    for (Iterator<ScanResult> itr = scanResults.iterator(); itr.hasNext(); ) {
                        ScanResult sr = itr.next();
                        if (sr.SSID == null || sr.SSID.isEmpty() ||
                                WifiManager.calculateSignalLevel(sr.level, 5) <= 2) {
                            itr.remove();
                        }
                    }
                }
            }
            // Unregistering on the first broadcast makes the receiver one-shot per cycle, so it
            // counts the latch down exactly once, even for a null intent.
            WifiConnectionManager.this.context.unregisterReceiver(WifiConnectionManager.this.scanReceiver);
            connectLatch.countDown();
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                }
            }
            // The first broadcast after registration unregisters the receiver and ends the
            // one-count connection wait.
            WifiConnectionManager.this.context.unregisterReceiver(WifiConnectionManager.this.stateReceiver);
            connectLatch.countDown();
        }
    };

    public WifiConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * Returns false whenever the device is not on Wi-Fi. On Wi-Fi it returns true when
     * isOtherOpaasioConnEnabled is false or the signal level is 2 or lower on the 0 to 4 scale.
     */
    private boolean isWifiUnusable() {
        if (WifiConnOpaasioService.getNetworkType(context) != 2) {
            return false;
        }
        if (!WifiConnOpaasioService.isOtherOpaasioConnEnabled(context)) {
            return true;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return WifiManager.calculateSignalLevel(info.getRssi(), 5) <= 2;
    }

    /**
     * Walks the nodes in order and returns the first saved configuration that matches a node with
     * room, enough bandwidth and a visible access point. It returns null early if the current
     * network matches a passing node.
     */
    private WifiConfiguration findConnectableNetwork() {
        if (nodes != null && scanResults != null) {
            int requestedBandwidthMbps = WifiConnOpaasioService.getWifiBandwidth(context);

            int numEntries = nodes.length();
            for (int index = 0; index < numEntries; ++index) {
                JSONObject node = JsonOptReader.optJSONObject(nodes, index);
                if (node != null) {
                    String name = JsonOptReader.optString(node, "name");

                    JSONObject status = JsonOptReader.optJSONObject(node, "status");
                    // Stays -1 unless the node's first tag is a positive maximum_clients value.
                    int maxClients = -1;
                    // Set to -1 when the node has no status, which fails the count check below and
                    // skips the node.
                    int numClients = status != null ? JsonOptReader.optInt(status, "number_of_clients") : -1;

                    JSONArray tags = JsonOptReader.optJSONArray(node, "tags");
                    if (tags != null) {
                        JSONObject tag = JsonOptReader.optJSONObject(tags, 0);
                        if (tag != null) {
                            String tagName = JsonOptReader.optString(tag, "name");
                            int tagValue = JsonOptReader.optInt(tag, "value");
                            if (tagName.equals("maximum_clients") && tagValue > 0) {
                                maxClients = tagValue;
                            }
                        }
                    }

                    // Skips a node that is exactly at its maximum, such as 5 of 5 clients. With no
                    // maximum, maxClients is -1, so the difference is never zero and only a
                    // non-negative count matters.
                    if (maxClients - numClients != 0 && numClients >= 0) {
                        int projectedNumClients = numClients + 1;

                        // Bandwidth each client would get once this device joins.
                        int bandwidthPerClientMbps = 866 / projectedNumClients;

                        // Example: 3 clients become 4, and 866 / 4 = 216, which passes the default
                        // request of 100. At 8 clients, 866 / 9 = 96 and the node fails.
                        if (bandwidthPerClientMbps >= requestedBandwidthMbps) {
                            WifiInfo info = wifiManager.getConnectionInfo();
                            // SSIDs from WifiInfo and WifiConfiguration come quoted, so both are
                            // stripped before comparing.
                            String currentSsid = stripQuotes(info.getSSID());

                            // A node name matches an SSID when it starts with it. A passing node
                            // that matches the current network ends the search, so the device
                            // stays where it is.
                            if (name.startsWith(currentSsid)) {
                                return null;
                            }

                            boolean found = false;
                            Iterator<ScanResult> itr = scanResults.iterator();
                            while (itr.hasNext()) {
                                ScanResult result = itr.next();
                                // Scan result SSIDs are unquoted and compared as they are; the
                                // list already lacks empty and weak entries.
                                if (name.startsWith(result.SSID)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                // Only networks already saved on the device can be returned; no
                                // new configuration is created.
                                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                                Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
                                while (iterator.hasNext()) {
                                    WifiConfiguration config = iterator.next();
                                    String ssid = stripQuotes(config.SSID);
                                    if (name.startsWith(ssid)) {
                                        return config;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached when no node yielded a saved network: Wi-Fi is switched off if
            // isWifiUnusable holds.
            if (isWifiUnusable()) {
                wifiManager.setWifiEnabled(false);
            }
        }
        return null;
    }

    /**
     * Called at every end of the location half: no permission, no location in the result, a
     * response, or an error.
     */
    private void releaseLocation() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationClient = null;
        }
        connectLatch.countDown();
    }

    private void runCycle() {
        try {
            // Cycles that start offline skip straight to the sleep.
            if (WifiConnOpaasioService.getNetworkType(context) != 0) {
                // These wait for 2 reactions.
                connectLatch = new CountDownLatch(2);
                // Cleared so that results from an earlier cycle never feed this cycle's search.
                nodes = null;
                scanResults = null;
                // requestLocationUpdates with a null looper needs a thread that has one. The
                // handler's thread does; the loop thread does not.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestLocation();
                    }
                });

                startWifiScan();

                // After 60 seconds the cycle goes on with whatever has arrived, and abandonWait
                // detaches anything still pending.
                if (!connectLatch.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                    abandonWait();
                }

                WifiConfiguration config = findConnectableNetwork();

                if (config != null) {
                    // Wait for the network state change.
                    connectLatch = new CountDownLatch(1);
                    // connectTo registers the state receiver only after the new latch exists, so
                    // even an early broadcast counts down the right latch.
                    connectTo(config);
                    if (!connectLatch.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                        abandonWait();
                    }
                }
            }

            // Sleeps for the stored period in seconds; the default of 60 waits 60000 ms. An
            // interrupt ends the sleep early, and the loop starts the next cycle.
            Thread.sleep(WifiConnOpaasioService.getWifiRedetectionPeriod(context) * 1000L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * After a wait timed out, stops what could still count down a later latch.
     */
    private void abandonWait() {
        // Posted to the handler, so it runs after any pending requestLocation and on the same
        // thread as the location callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationClient != null) {
                    locationClient.removeLocationUpdates(locationCallback);
                    locationClient = null;
                }
            }
        });
        // Unregistering a receiver that has already unregistered itself throws
        // IllegalArgumentException, which is ignored here.
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {scanReceiver, stateReceiver}) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException notRegistered) {
            }
        }
    }

    private void requestLocation() {
        // You'll need to request a permission beforehand.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission the location half ends at once, so only the scan is
            // awaited.
            releaseLocation();
            return;
        }

        locationClient = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest request = new LocationRequest();
        // Asks for a fix every 5 seconds at high accuracy; the callback removes the request after
        // the first usable fix.
        request.setInterval(5 * 1000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationClient.requestLocationUpdates(request, locationCallback, null);
    }

    private void connectTo(WifiConfiguration config) {
        // Wi-Fi may have been switched off by findConnectableNetwork in an earlier cycle.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        context.registerReceiver(stateReceiver, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));

        // Disconnects, enables the chosen network with true so other networks are disabled, then
        // reconnects so the chosen one becomes active.
        wifiManager.disconnect();
        wifiManager.enableNetwork(config.networkId, true);
        wifiManager.reconnect();
    }

    private void startWifiScan() {
        // Registered before startScan, so the results broadcast cannot arrive before the receiver
        // is listening.
        context.registerReceiver(scanReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // wifiManager is set here each cycle, before the receivers and findConnectableNetwork use
        // it.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    /**
     * Requires a quoted SSID of at least two characters; for example, "\"Home\"" becomes Home.
     */
    private String stripQuotes(String str) {
        return str.substring(1, str.length() - 1);
    }

    /**
     * Runs cycles back to back on a new thread until stop clears running; each cycle ends with its
     * own sleep.
     */
    public void start() {
        if (running) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                running = true;
                while (running) {
                    runCycle();
                }
            }
        }.start();
    }

    /**
     * Takes effect only between cycles; a cycle in progress, including its sleep, finishes first.
     */
    public void stop() {
        running = false;
    }

}
