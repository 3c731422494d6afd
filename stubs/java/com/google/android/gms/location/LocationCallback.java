// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location): the callback
// FusedLocationProviderClient hands its fixes to. As in the real API, subclasses override onLocationResult; the
// base implementation has nothing to do with a result.
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationResult(LocationResult result) {
		// Base of the callback: a subclass that does not override this ignores the fixes.
	}
}
