/*
 * Checked exception that PolygonRegion throws when geometry text fails to parse.
 */
package com.torrira.ucdroid.geo;

public class GeometryException extends java.lang.Exception {
    public GeometryException(String message) {
        super(message);
    }
}
