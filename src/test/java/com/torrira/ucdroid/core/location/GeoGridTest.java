/*
 * Feeds GeoGrid fixes moved east of one point and records each enter or exit callback by region
 * class name, so each test compares the event list after a sequence of fixes.
 */
package com.torrira.ucdroid.core.location;

import static org.junit.Assert.assertEquals;

import com.torrira.ucdroid.geo.CircleRegion;
import com.torrira.ucdroid.geo.DegreeLengths;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.PolygonRegion;
import com.torrira.ucdroid.geo.Region;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Geofence rules: 3 of 5 probe points (spaced by the fix's accuracy) enter, 1 keeps inside, 0 exits; floors must match. */
public class GeoGridTest {
	private static final double LON = 139.7630, LAT = 35.6730;
	private final List<String> events = new ArrayList<>();
	private final GeoGrid grid = new GeoGrid(new GeoGrid.GridListener() {
		@Override
		public void onEnter(Region item) {
			events.add("enter " + item.getClass().getSimpleName());
		}

		@Override
		public void onExit(Region item) {
			events.add("exit " + item.getClass().getSimpleName());
		}
	});

	/**
	 * Metres become degrees of longitude through the length of one degree at LAT, so fix(35, …)
	 * lands 35 m east on the same latitude.
	 */
	private void fix(double metresEast, int floor, int accuracy) {
		grid.updateFix(new LocationFix(LON + metresEast / DegreeLengths.longitudeLength(LAT), LAT, floor, accuracy));
	}

	@Test
	public void spotCircleIsEnteredOnlyByAGoodFixOnItsFloorAndLeftWhenNoProbeIsInside() {
		grid.insert(new CircleRegion(new Point(LON, LAT), 30, 1));
		fix(0, 0, 10); // other floor
		fix(0, 1, 65); // accuracy too poor: only the centre probe is inside
		assertEquals(0, events.size());
		fix(0, 1, 10);
		fix(5, 1, 10);
		assertEquals("[enter CircleRegion]", events.toString());
		fix(35, 1, 10); // only the western probe is inside: still in
		assertEquals(1, events.size());
		// At 100 m east no probe lies within the 30 m radius, so exit fires.
		fix(100, 1, 10);
		assertEquals("[enter CircleRegion, exit CircleRegion]", events.toString());
	}

	@Test
	public void pageAreaOfKind1000IsEnteredOnAnyFloor() throws Exception {
		// The square spans 139.7625–139.7635 and 35.6726–35.6734, so a fix at LON, LAT lies inside
		// it even on floor 3.
		grid.insert(new PolygonRegion("POLYGON((139.7625 35.6726,139.7635 35.6726,139.7635 35.6734,139.7625 35.6734,139.7625 35.6726))", 1000));
		fix(0, 3, 10);
		assertEquals("[enter PolygonRegion]", events.toString());
		// With the region cleared, the same fix adds no event and the list keeps its single enter.
		grid.clear();
		fix(0, 3, 10);
		assertEquals(1, events.size());
	}
}
