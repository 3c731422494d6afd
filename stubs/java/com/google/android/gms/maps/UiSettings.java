// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps): the map's controls and
// gestures. The stand-in map view honours scroll and zoom gestures, the zoom controls and the my-location
// button; it has no rotation, so compass and rotate settings are only kept, and it has no map toolbar.
package com.google.android.gms.maps;

public final class UiSettings {
	private final Runnable changed;
	boolean compassEnabled = true;
	boolean mapToolbarEnabled = true;
	boolean myLocationButtonEnabled = true;
	boolean rotateGesturesEnabled = true;
	boolean scrollGesturesEnabled = true;
	boolean zoomControlsEnabled = false;
	boolean zoomGesturesEnabled = true;

	UiSettings(Runnable changed) {
		this.changed = changed;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
		changed.run();
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
		changed.run();
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
		changed.run();
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
		changed.run();
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
		changed.run();
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		changed.run();
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
		changed.run();
	}
}
