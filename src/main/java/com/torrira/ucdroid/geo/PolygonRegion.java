/*
 * Parses polygon or multipolygon text into a chain of parts, each an outer ring with hole rings,
 * and answers bounds and point-in-region queries. parseWkt builds later parts and holes as further
 * PolygonRegion objects before filling this part's vertices and cached bounds. containsPoint
 * follows the same structure: a later part containing the point wins, a hole of this part rejects
 * it, and otherwise a crossing count on this part's ring decides; countHits runs it on five probe
 * points.
 */
package com.torrira.ucdroid.geo;

import java.util.LinkedList;
import java.util.List;

public class PolygonRegion extends Region {
    private Point[] vertices = null;
    private Point minCorner = null;
    private Point maxCorner = null;

    private PolygonRegion nextPart = null;
    private List<PolygonRegion> holes = null;

    /**
     * Construct a polygon described by <code>helper</code>.
     *
     * @param helper a WKT multipolygon or polygon, or a parenthesized comma-separated
     *               list of coordinates. For each element of the list, the [0] is
     *               longitude and [1] is latitude.
     * @throws GeometryException If <code>helper</code> is not a valid description.
     */
    public PolygonRegion(String helper, int kind) throws GeometryException {
        super(kind);
        parseWkt(helper);
    }

    /**
     * Bounds start from the first vertex; for a multipolygon they are widened by each later part's
     * bounds, recomputed recursively, so the head part's box covers the whole chain.
     */
    private void computeBounds() {
        // recompute the bounds
        minCorner = new Point(vertices[0].longitude, vertices[0].latitude);
        maxCorner = new Point(vertices[0].longitude, vertices[0].latitude);

        for (int i = 1; i < vertices.length; ++i) {
            if (vertices[i].longitude < minCorner.longitude) {
                minCorner.longitude = vertices[i].longitude;
            }
            if (vertices[i].latitude < minCorner.latitude) {
                minCorner.latitude = vertices[i].latitude;
            }
            if (vertices[i].longitude > maxCorner.longitude) {
                maxCorner.longitude = vertices[i].longitude;
            }
            if (vertices[i].latitude > maxCorner.latitude) {
                maxCorner.latitude = vertices[i].latitude;
            }
        }
        if (nextPart != null) {
            nextPart.computeBounds();
            if (nextPart.minCorner.longitude < minCorner.longitude)
                minCorner.longitude = nextPart.minCorner.longitude;
            if (nextPart.minCorner.latitude < minCorner.latitude)
                minCorner.latitude = nextPart.minCorner.latitude;
            if (nextPart.maxCorner.longitude > maxCorner.longitude)
                maxCorner.longitude = nextPart.maxCorner.longitude;
            if (nextPart.maxCorner.latitude > maxCorner.latitude)
                maxCorner.latitude = nextPart.maxCorner.latitude;
        }
    }

    private boolean containsPoint(double dx, double dy) {
        // Later parts are checked first, so a point inside any later part counts even if it falls
        // in a hole of this part.
        if (nextPart != null)
            if (nextPart.containsPoint(dx, dy))
                return true;
        if (holes != null)
            for (PolygonRegion hole : holes) {
                if (hole.containsPoint(dx, dy))
                    return false;
            }

        int side = 0;
        if (vertices.length < 3)
            return false;
        if (dx < minCorner.longitude || dy < minCorner.latitude)
            return false;
        if (dx > maxCorner.longitude || dy > maxCorner.latitude)
            return false;

        // Casts a ray north from the point, starting with the closing edge from the last vertex to
        // the first, and counts edges whose longitude span includes dx and that pass above it; an
        // odd count means inside. For the square 0 0,2 0,2 2,0 2 and point (1, 1), only the edge
        // from (2, 2) to (0, 2) counts, so side is 1.
        double x0 = vertices[vertices.length - 1].longitude;
        double y0 = vertices[vertices.length - 1].latitude;
        for (int i = 0; i < vertices.length; ++i) {
            double x1 = vertices[i].longitude;
            double y1 = vertices[i].latitude;
            if (dy > y0 && dy > y1) {
                // above
            } else if (x0 < x1) {
                // Each branch orders the endpoints by longitude so the cross-multiplied test needs
                // no division: with x0 < x1, the point lies below the edge exactly when (dy -
                // y0)(x1 - x0) < (y1 - y0)(dx - x0).
                if (dx < x0 || dx > x1) {
                    // out
                } else if (dy < y0 && dy < y1) {
                    // inside the bounding rectangle and below both.
                    ++side;
                } else if ((dy - y0) * (x1 - x0) < (y1 - y0) * (dx - x0)) {
                    ++side;
                }
            } else {
                // x1 <= x0
                if (dx < x1 || dx > x0) {
                    // out
                } else if (dy < y0 && dy < y1) {
                    // inside the bounding rectangle and below both.
                    ++side;
                } else if ((dy - y1) * (x0 - x1) < (y0 - y1) * (dx - x1)) {
                    ++side;
                }
            }
            x0 = x1;
            y0 = y1;
        }

        return (side & 1) == 1;
    }

    /**
     * Translate a <code>WKT</code> string to a polygon geometry.
     */
    private void parseWkt(String helper) throws GeometryException {
        // Prefixes must match exactly, with no space after the keyword; 15 and 9 below are the
        // lengths of MULTIPOLYGON((( and POLYGON((. Each part after the first becomes a new
        // PolygonRegion linked through nextPart, and this object keeps the first as POLYGON text
        // for the next step.
        if (helper.startsWith("MULTIPOLYGON(((")) {
            if (!helper.endsWith(")))")) {
                throw new GeometryException("Invalid geometry description.");
            }
            // strip "MULTIPOLYGON(((" at the beginning and ")))" at the end.
            helper = helper.substring(15, helper.length() - 3);
            // break them into individual parts.
            String[] pieces = helper.split("\\)\\),\\(\\(");
            int nPieces = pieces.length;
            if (nPieces >= 1) {
                helper = "POLYGON((" + pieces[0] + "))";
                PolygonRegion current = this;
                for (int i = 1; i < nPieces; ++i) {
                    current.nextPart = new PolygonRegion("POLYGON((" + pieces[i] + "))", kind);
                    current = current.nextPart;
                }
            }
        }
        if (helper.startsWith("POLYGON((")) {
            if (!helper.endsWith("))")) {
                throw new GeometryException("Invalid geometry description.");
            }
            // strip "POLYGON((" and "))"
            helper = helper.substring(9, helper.length() - 2);
            // split boundaries
            String[] loops = helper.split("\\),\\(");
            int nLoops = loops.length;
            if (nLoops >= 1) {
                // The first ring is the outer boundary kept here; each later ring becomes a hole
                // parsed from a bare coordinate list, whose own holes stay null.
                helper = "(" + loops[0] + ")";
                holes = new LinkedList<PolygonRegion>();
                for (int i = 1; i < nLoops; ++i) {
                    PolygonRegion hole = new PolygonRegion("(" + loops[i] + ")", kind);
                    holes.add(hole);
                }
            }
        }

        if (!helper.startsWith("(")) {
            throw new GeometryException("Invalid geometry description:" + helper);
        }
        if (!helper.endsWith(")")) {
            throw new GeometryException("Invalid geometry description.");
        }

        // strip "(" and ")"
        String bareList = helper.substring(1, helper.length() - 1);
        // Pairs must be separated by a comma with no following space and coordinates by exactly
        // one space; other spacing gives a pair that does not split into two tokens and is
        // rejected.
        String[] pairs = bareList.split(",");
        int nPoints = pairs.length;
        // The last pair must repeat the first, so it is checked rather than stored: (0 0,2 0,2 2,0
        // 2,0 0) has five pairs and yields four vertices; the match is exact on the parsed
        // doubles.
        vertices = new Point[nPoints - 1];

        for (int i = 0; i < nPoints; ++i) {
            String[] xy = pairs[i].split(" ");
            if (xy.length != 2) {
                throw new GeometryException("Invalid geometry description.");
            }
            if (i < nPoints - 1)
                vertices[i] = new Point(
                        Double.parseDouble(xy[0]),
                        Double.parseDouble(xy[1]));
            else {
                if (vertices[0].longitude != Double.parseDouble(xy[0]) ||
                        vertices[0].latitude != Double.parseDouble(xy[1])) {
                    throw new GeometryException("Invalid geometry description.");
                }
            }
        }
        // initialize bounds
        computeBounds();
    }

    @Override
    public void getBounds(Point lowerLeft, Point upperRight) {
        // Both arguments must be non-null, unlike in CircleRegion; the values are the cached
        // bounds covering all parts.
        lowerLeft.longitude = minCorner.longitude;
        lowerLeft.latitude = minCorner.latitude;
        upperRight.longitude = maxCorner.longitude;
        upperRight.latitude = maxCorner.latitude;
    }

    @Override
    public int countHits(Point lowerLeft, int semantics, int spacing) {
        double dx = spacing / DegreeLengths.longitudeLength(lowerLeft.latitude);
        double dy = spacing / DegreeLengths.latitudeLength(lowerLeft.latitude);
        int hits = 0;

        if (kind == 1000 || kind == semantics) {
            if (containsPoint(lowerLeft.longitude, lowerLeft.latitude)) ++hits;
            if (containsPoint(lowerLeft.longitude + dx, lowerLeft.latitude)) ++hits;
            if (containsPoint(lowerLeft.longitude - dx, lowerLeft.latitude)) ++hits;
            if (containsPoint(lowerLeft.longitude, lowerLeft.latitude + dy)) ++hits;
            if (containsPoint(lowerLeft.longitude, lowerLeft.latitude - dy)) ++hits;
        }

        return hits;
    }

    /**
     * Get the corner points of the polygon, excluding one point which is repeated.
     */
    public Point[] getVertices() {
        // Returns this part's own array directly; editing its points does not recompute the cached
        // bounds.
        return vertices;
    }
}
