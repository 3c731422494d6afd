package com.torrira.ucdroid.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegionTest {
    // A square of about 200 m x 220 m around Tokyo station with a hole in its north-east quarter.
    private static final String SQUARE = "POLYGON((139.766 35.680,139.768 35.680,139.768 35.682,139.766 35.682,139.766 35.680),"
            + "(139.767 35.681,139.768 35.681,139.768 35.682,139.767 35.682,139.767 35.681))";

    @Test
    public void polygonCountsHitsInsideOutsideAndInHoles() throws GeometryException {
        PolygonRegion region = new PolygonRegion(SQUARE, 3);
        assertEquals(5, region.countHits(new Point(139.7665, 35.6805), 3, 10));
        assertEquals(0, region.countHits(new Point(139.7675, 35.6815), 3, 10)); // in the hole
        assertEquals(0, region.countHits(new Point(139.770, 35.6805), 3, 10));
        assertEquals(0, region.countHits(new Point(139.7665, 35.6805), 4, 10)); // other kind
        // just inside the west edge: all but the western neighbour are inside
        assertEquals(4, region.countHits(new Point(139.76601, 35.6805), 3, 10));
    }

    @Test
    public void multipolygonPartsAndKind1000MatchAnySemantics() throws GeometryException {
        PolygonRegion region = new PolygonRegion("MULTIPOLYGON(((0 0,1 0,1 1,0 1,0 0)),((5 5,6 5,6 6,5 6,5 5)))", 1000);
        assertEquals(5, region.countHits(new Point(5.5, 5.5), 7, 10));
        assertEquals(5, region.countHits(new Point(0.5, 0.5), 2, 10));
        assertEquals(0, region.countHits(new Point(3, 3), 2, 10));
        Point min = new Point(0, 0), max = new Point(0, 0);
        region.getBounds(min, max);
        assertEquals(6.0, max.longitude, 0);
        assertEquals(0.0, min.latitude, 0);
    }

    @Test(expected = GeometryException.class)
    public void malformedPolygonIsRejected() throws GeometryException {
        new PolygonRegion("POLYGON((0 0, 1 0, 1 1, 0 0))", 1);
    }

    @Test
    public void circleCountsHitsByMetresAtItsLatitude() {
        CircleRegion circle = new CircleRegion(new Point(139.767, 35.681), 50, 3);
        double metre = 1 / DegreeLengths.longitudeLength(35.681);
        assertTrue(DegreeLengths.longitudeLength(35.681) < DegreeLengths.longitudeLength(0));
        assertEquals(5, circle.countHits(new Point(139.767, 35.681), 3, 10));
        // 45 m east: the centre point and three neighbours are within 50 m, the eastern one is not
        assertEquals(4, circle.countHits(new Point(139.767 + 45 * metre, 35.681), 3, 10));
        assertEquals(0, circle.countHits(new Point(139.767 + 100 * metre, 35.681), 3, 10));
        assertEquals(0, circle.countHits(new Point(139.767, 35.681), 2, 10));
    }
}
