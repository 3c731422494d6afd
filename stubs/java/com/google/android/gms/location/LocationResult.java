// Stand-in for com.google.android.gms.location.LocationResult (Google Play services location): the fixes handed to
// a LocationCallback, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
	private final List<Location> locations;

	LocationResult(List<Location> locations) {
		this.locations = Collections.unmodifiableList(new ArrayList<Location>(locations));
	}

	public Location getLastLocation() {
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}
}
