// Stand-in for com.google.android.gms.maps.model.GroundOverlay (Google Play services maps): an image over ground
// bounds that stays in its map's overlay layer until removed (the plain stand-in map view outlines its bounds).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
	private final BitmapDescriptor image;
	private final LatLngBounds bounds;
	private final List<GroundOverlay> layer;
	private final Runnable redraw;

	/** Made by the stand-in GoogleMap.addGroundOverlay: layer is the map's list, redraw repaints the map. */
	public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> layer, Runnable redraw) {
		if (options.getImage() == null) throw new IllegalArgumentException("Options doesn't have an image");
		if (options.getBounds() == null) throw new IllegalArgumentException("Options doesn't specify a position");
		this.image = options.getImage();
		this.bounds = options.getBounds();
		this.layer = layer;
		this.redraw = redraw;
		layer.add(this);
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public void remove() {
		if (layer.remove(this)) redraw.run();
	}
}
