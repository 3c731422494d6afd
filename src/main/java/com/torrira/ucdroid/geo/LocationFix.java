package com.torrira.ucdroid.geo;

/**
 * One position fix of a location source: a point, the altitude (the floor for beacon and
 * place fixes) and the accuracy in meters. Immutable; sources compare fixes by reference.
 */
public class LocationFix {
    private final Point point;
    private final double altitude;
    private final double accuracy;

    public LocationFix(double longitude, double latitude, double altitude, double accuracy) {
        this.point = new Point(longitude, latitude);
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public Point getPoint() {
        return point;
    }

    /** The third constructor value: altitude, or the floor for beacon and place fixes. */
    public double getAltitude() {
        return altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
