/*
 * Holds one process-wide tracker that links the location hub to geofences around places and to
 * beacon events. start attaches the hub listener when not in offline mode and creates a GeoGrid.
 * Hub fixes then feed the grid, and entering a registered zone dispatches that zone's place
 * through NotificationDispatcher. Beacon events at power 0 with range 1 or more go to the tag
 * listener if one is set, otherwise they start a fetch, and each is logged. Position queries read
 * the hub's last fix, and start must run before registerTag.
 */
package com.torrira.ucdroid.ucapp.controller;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.geo.CircleRegion;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.Region;
import com.torrira.ucdroid.core.location.GeoGrid;
import com.torrira.ucdroid.core.location.LocationHub;

import java.util.HashMap;
import java.util.Map;

public class LocationTracker {

    private static final LocationTracker instance = new LocationTracker();
    private static final SiteManager siteManager = SiteManager.getInstance();
    private static final LocationHub scanner = LocationHub.getInstance();
    /**
     * It is static so it can be set without the instance, and stop resets it to null.
     */
    private static TagListener tagListener = null;

    private Context context = null;
    private SiteInfo currentSite;
    private GeoGrid scanSession;
    private Point lastPosition;
    private Region currentZone;

    /**
     * Duplicate detection in registerTag depends on how CircleRegion defines equality for these
     * keys.
     */
    private Map<Region, Place> zoneTags = new HashMap<>();

    /**
     * True when start found the app online; restart sets it after initialising the hub later.
     */
    private boolean scanning = false;

    private final LocationHub.LocationListener scanListener = new LocationHub.LocationListener() {

        @Override
        public void onBeaconsChanged(UCode ucode, int power, int range) {
            // Only power 0 with range 1 or more counts as entering a tag, and all other beacon
            // events are ignored.
            if (power == 0 && range >= 1) {
                if (tagListener != null) {
                    tagListener.onTagEntered(ucode);
                } else {
                    NotificationDispatcher.getInstance().startFetch(ucode, "BLE");
                }
                AppCommon.getInstance().logEvent("ActiveTag", "BLE_ENTER", ucode.toString());
            }
        }

        @Override
        public void onFixChanged(LocationFix fix, int accuracy) {
            if (fix != null) {
                scanSession.updateFix(fix);
            }
        }
    };


    private final GeoGrid.GridListener sessionListener = new GeoGrid.GridListener() {

        @Override
        public void onEnter(Region zone) {
            // Zones with no place in zoneTags are ignored.
            Place place = zoneTags.get(zone);
            if (place != null) {
                NotificationDispatcher.getInstance().dispatchSpot(currentSite, place);
            }
        }

        @Override
        public void onExit(Region zone) {
        }
    };

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        return instance;
    }

    public static synchronized void setTagListener(TagListener listener) {
        tagListener = listener;
    }


    public void registerTag(Place place) {
        // Each place gets a circle of radius 30 at its location on its floor; if an equal zone is
        // already registered, the place is skipped, so the first place for that zone is kept.
        CircleRegion zone = new CircleRegion(place.getLocation(), 30, place.getFloor());
        if (!zoneTags.containsKey(zone)) {
            zoneTags.put(zone, place);
            scanSession.insert(zone);
        }
    }

    /**
     * lastPosition starts at the site's own point, so getLastLatLng has a value before any fix
     * arrives; offlineMode is not read here.
     */
    protected void setSite(SiteInfo site, boolean offlineMode) {
        synchronized (this) {
            currentSite = site;
            lastPosition = site.getPoint();
            currentZone = currentSite.createHighAccuracyArea();
        }
    }

    /**
     * Returns 0 when there is no fix, which looks the same as standing on the point; otherwise it
     * returns the distance in metres from Location.distanceBetween.
     */
    public double distanceTo(Point point) {
        LocationFix fix = scanner.getLastFix();
        if (fix == null) {
            return 0;
        }
        double lat = fix.getPoint().latitude;
        double lng = fix.getPoint().longitude;
        float[] distance = new float[1];
        Location.distanceBetween(lat, lng, point.latitude, point.longitude, distance);
        return distance[0];
    }

    public int getAccuracy() {
        LocationFix fix = scanner.getLastFix();
        if (fix == null) {
            return 0;
        }
        // Rounds to the nearest whole number, so an accuracy of 12.6 gives 13; it returns 0 when
        // there is no fix.
        return (int) Math.round(fix.getAccuracy());
    }

    public LatLng getLatLng() {
        LocationFix fix = scanner.getLastFix();
        if (fix == null) {
            return null;
        }
        double lat = fix.getPoint().latitude;
        double lng = fix.getPoint().longitude;
        return new LatLng(lat, lng);
    }

    public Point getPosition() {
        LocationFix fix = scanner.getLastFix();
        if (fix == null) {
            return null;
        }
        return fix.getPoint();
    }

    public Region getZone() {
        return currentZone;
    }

    public LatLng getLastLatLng() {
        return new LatLng(lastPosition.latitude, lastPosition.longitude);
    }

    public boolean isInsideZone() {
        LocationFix fix = scanner.getLastFix();
        if (fix == null) {
            return false;
        }
        // The altitude is cast to an int floor and the accuracy is truncated, so 12.9 becomes 12;
        // the zone must report at least three hits to count as inside.
        Point point = fix.getPoint();
        int accuracy = (int) fix.getAccuracy();
        int floor = (int) fix.getAltitude();
        return (currentZone.countHits(point, floor, accuracy) >= 3);
    }

    public void stopScanning() {
        if (scanning) {
            scanner.start();
        }
    }

    public void pauseScanning() {
        if (scanning && !siteManager.isOfflineMode(context)) {
            scanner.start();
        }
    }

    public void resumeScanning() {
        if (scanning && !siteManager.isOfflineMode(context)) {
            scanner.stop();
        }
    }

    public void start(Context context) {
        this.context = context;
        // Offline mode at start decides whether the hub is initialised for this session, and the
        // grid is created either way, so registerTag and stop also work offline.
        scanning = !siteManager.isOfflineMode(context);
        if (scanning) {
            scanner.initialize(this.context, AppCommon.getInstance().getApiKey(), AppCommon.ucodeMap);
            scanner.addListener(scanListener);
        }
        scanSession = new GeoGrid(sessionListener);
    }

    public void startMonitoring() {
        if (scanning) {
            scanner.refresh();
        }
    }

    public void stop() {
        // Once this runs, start must run again before registerTag or any further fix, because
        // scanSession becomes null.
        scanSession.clear();
        scanSession = null;
        if (scanning) {
            scanner.removeListener(scanListener);
            scanner.release();
        }
        tagListener = null;
        context = null;
    }

    public void restart() {
        // Initialises and refreshes the hub only if start left it off, as when the app started in
        // offline mode; scanning then becomes true, so stop releases the hub.
        if (!scanning) {
            scanner.initialize(context, AppCommon.getInstance().getApiKey(), AppCommon.ucodeMap);
            scanner.addListener(scanListener);
            scanner.refresh();
            scanning = true;
        }
    }


    public interface TagListener {
        void onTagEntered(UCode tag);
    }


}
