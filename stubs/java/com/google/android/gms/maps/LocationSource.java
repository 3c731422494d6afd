// Stand-in for com.google.android.gms.maps.LocationSource (Google Play services maps): where the map's my-location
// layer gets its fixes; the map activates it while the layer is on and the map is resumed.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
