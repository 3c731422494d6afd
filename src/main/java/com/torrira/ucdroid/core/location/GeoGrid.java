package com.torrira.ucdroid.core.location;

import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.Region;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * GeoGrid
 * general data structure for geo-fencing, hands through information using the Listener interface,
 * even if the geo-fence is applied multiple times.
 *
 * @see GridListener
 *
 */
public class GeoGrid {
    public interface GridListener {
        void onEnter(Region item);
        void onExit(Region item);
    }

    private GridListener listener;
    private LinkedList<Region> buckets[];
    private LocationFix currentFix;
    private HashSet<Region> activeItems;

    private int toGridCoord(double coord) {
        return (int) (coord * 10000);
    }

    // 32x32 buckets, selected by the low 5 bits of each grid coordinate
    private int cellIndex(int lon, int lat) {
        return ((lon & 31) << 5) | (lat & 31);
    }

    private void updateMembership()
    {
            HashSet<Region> added = new HashSet<>();
            HashSet<Region> stillIn = new HashSet<>();
            HashSet<Region> removed = new HashSet<>();
            added.clear();
            stillIn.clear();
            removed.clear();
            if (currentFix == null)
                return;
            Point loc = currentFix.getPoint();
            int b = cellIndex(toGridCoord(loc.longitude), toGridCoord(loc.latitude));
            for (Region i : buckets[b]) {
                int hits = i.countHits(loc, (int) currentFix.getAltitude(), (int) Math.round(currentFix.getAccuracy()));
                if (hits >= 1) {
                    stillIn.add(i);
                    if (hits >= 3)
                        added.add(i);
                }
            }
            for (Region i : activeItems) {
                if (!stillIn.contains(i))
                    removed.add(i);
            }
            for (Region i : removed) {
                if (activeItems.contains(i)) {
                    if (listener != null)
                        listener.onExit(i);
                    activeItems.remove(i);
                }
            }

            for (Region i : added) {
                if (!activeItems.contains(i)) {
                    if (listener != null)
                        listener.onEnter(i);
                    activeItems.add(i);
                }
            }
        }


    /**
     * Constructor
     */
    public GeoGrid(GridListener listener) {
        activeItems = new HashSet<>();
        this.listener = listener;
        buckets = new LinkedList[1024];
        for (int b = 0; b < 1024; b++)
            buckets[b] = new LinkedList<>();
    }

    /**
     * Add a polygon to the GeoGrid. The polygon is registered with a number of buckets,
     * based on the bounding box.
     * @param item the region to add
     * @throws InvalidParameterException if item is null
     */
    public void insert(Region item) {
        Point min = new Point(0, 0);
        Point max = new Point(0, 0);
        if (item == null)
            throw new InvalidParameterException();
        item.getBounds(min, max);
        int minLon = toGridCoord(min.longitude);
        int minLat = toGridCoord(min.latitude);
        int maxLon = toGridCoord(max.longitude);
        int maxLat = toGridCoord(max.latitude);
        for (int lon = minLon; lon <= maxLon; lon++)
            for (int lat = minLat; lat <= maxLat; lat++) {
                int b = cellIndex(lon, lat);
                if (!buckets[b].contains(item))
                    buckets[b].add(item);
            }
    }

    /**
     * Remove all regions from the GeoGrid
     */
    public void clear() {
        activeItems.clear();
        for (LinkedList<Region> f : buckets)
            f.clear();
    }

    /**
     * remove a PolygonRegion from the list
     * @param item the polygon
     */
    public void remove(Region item) {
        Point min = new Point(0, 0);
        Point max = new Point(0, 0);
        if (item != null) {
            item.getBounds(min, max);
            int minLon = toGridCoord(min.longitude);
            int minLat = toGridCoord(min.latitude);
            int maxLon = toGridCoord(max.longitude);
            int maxLat = toGridCoord(max.latitude);
            for (int lon = minLon; lon <= maxLon; lon++)
                for (int lat = minLat; lat <= maxLat; lat++) {
                    int b = cellIndex(lon, lat);
                    buckets[b].remove(item);
                }
        }
    }

    /**
     * Update the GeoGrid with new location information. This is used to trigger the
     * onEnter(item) or onExit(item) events when locations are changed, moved inside or moved
     * outside
     * @param update location information
     */
    public void updateFix(LocationFix update) {
        currentFix = update;
        updateMembership();
    }

}
