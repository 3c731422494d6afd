// Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions (Google Play services maps): an image laid
// on the ground over given bounds, to add with GoogleMap.addGroundOverlay.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
	private BitmapDescriptor image;
	private LatLngBounds bounds;

	public GroundOverlayOptions() {
	}

	public GroundOverlayOptions image(BitmapDescriptor image) {
		if (image == null) throw new NullPointerException("imageDescriptor must not be null");
		this.image = image;
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		this.bounds = bounds;
		return this;
	}

	public BitmapDescriptor getImage() {
		return image;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}
}
