package com.torrira.ucdroid.geo;

/**
 * A 2-D geophysical surface.
 */
public abstract class Region {
    /* defined semantics */
    protected int kind;

    /**
     * countHits compares kind with the requested semantics. A region of kind 1000 matches any
     * semantics.
     */
    public Region(int kind) {
        this.kind = kind;
    }

    /**
     * Get the bounds of the 2-D surface.
     *
     * @param min_point The lower-left corner of the bound rectangle.
     * @param max_point The upper-right point of the bound rectangle.
     */
    public abstract void getBounds(Point min_point, Point max_point);

    /**
     * The number of hits among five test points: the given point and its four
     * neighbours at <code>spacing</code> meters east, west, north and south.
     *
     * @param upLeft    the central test point
     * @param semantics the kind to test for; a surface of kind 1000 matches any kind
     * @param spacing   the distance in meters from the central point to its neighbours
     * @return the number of hits, 0 when the kind does not match.
     */
    public abstract int countHits(Point upLeft, int semantics, int spacing);

}
