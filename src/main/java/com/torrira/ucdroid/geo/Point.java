/*
 * Holds a mutable longitude and latitude in degrees and gives the squared distance in square
 * meters to another position, scaling both degree differences by arc lengths at that other
 * position's latitude.
 */
package com.torrira.ucdroid.geo;

public class Point {
    public double longitude = 0.0;
    public double latitude = 0.0;

    public Point(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double squaredDistanceTo(double theLongitude, double theLatitude) {
        // fast scale by the length of arc
        double x = (theLongitude - this.longitude) * DegreeLengths.longitudeLength(theLatitude);
        double y = (theLatitude - this.latitude) * DegreeLengths.latitudeLength(theLatitude);
        return x * x + y * y;
    }
}
