// Stand-in for com.google.android.gms.location.LocationListener (Google Play services location): receives the
// fixes requested through LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
