// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps): the map's controls and
// gestures. The settings are only kept: the stand-in's plain map view shows no controls and takes no gestures.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean compassEnabled = true;
	boolean mapToolbarEnabled = true;
	boolean myLocationButtonEnabled = true;
	boolean rotateGesturesEnabled = true;
	boolean scrollGesturesEnabled = true;
	boolean zoomControlsEnabled = false;
	boolean zoomGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}
}
