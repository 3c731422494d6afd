/*
 * Models a circle from a center in degrees and a radius in meters. Each member turns meters into
 * degrees using arc lengths at a latitude, then either widens the center into a bounding box or
 * tests five probe points by squared metric distance.
 */
package com.torrira.ucdroid.geo;

/**
 * A 2-D spot with a circle suface.
 */
public class CircleRegion extends Region {
    private Point center;
    private int radius;

    public CircleRegion(Point center, int radius, int kind) {
        super(kind);
        this.center = center;
        this.radius = radius;
    }

    @Override
    public void getBounds(Point min_point, Point max_point) {
        // Meters over meters per degree gives degrees; radius 1000 at latitude 45.5 gives dx near
        // 1000 / 78155 = 0.0128. A null argument is left unfilled.
        double dx = radius / DegreeLengths.longitudeLength(center.latitude);
        double dy = radius / DegreeLengths.latitudeLength(center.latitude);
        if (min_point != null) {
            min_point.longitude = center.longitude - dx;
            min_point.latitude = center.latitude - dy;
        }
        if (max_point != null) {
            max_point.longitude = center.longitude + dx;
            max_point.latitude = center.latitude + dy;
        }
    }

    @Override
    public int countHits(Point upLeft, int semantics, int spacing) {
        // Probe offsets use the central point's latitude; each probe within the radius, boundary
        // included, counts once, so the result is 0 to 5, or 0 when the kind does not match.
        double dx = spacing / DegreeLengths.longitudeLength(upLeft.latitude);
        double dy = spacing / DegreeLengths.latitudeLength(upLeft.latitude);
        int hits = 0;
        // Squared radius in square meters, computed in double, so a large radius does not overflow.
        double radiusSquared = (double) radius * radius;

        if (kind == 1000 || kind == semantics) {
            if (center.squaredDistanceTo(upLeft.longitude, upLeft.latitude) <= radiusSquared) ++hits;
            if (center.squaredDistanceTo(upLeft.longitude + dx, upLeft.latitude) <= radiusSquared) ++hits;
            if (center.squaredDistanceTo(upLeft.longitude - dx, upLeft.latitude) <= radiusSquared) ++hits;
            if (center.squaredDistanceTo(upLeft.longitude, upLeft.latitude + dy) <= radiusSquared) ++hits;
            if (center.squaredDistanceTo(upLeft.longitude, upLeft.latitude - dy) <= radiusSquared) ++hits;
        }

        return hits;
    }

    public Point getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }
}
