// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker on the stand-in
// map. It lives in its map's marker layer until removed; at most one marker of a map shows its info window.
// Equality is identity, as the app keys a HashMap by markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private final List<Marker> layer;
	private final Runnable redraw;
	private boolean infoWindowShown;

	/** Made by the stand-in GoogleMap.addMarker: layer is the map's marker list, redraw repaints the map. */
	public Marker(MarkerOptions options, List<Marker> layer, Runnable redraw) {
		if (options.getPosition() == null) throw new IllegalArgumentException("a position is required.");
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
		this.layer = layer;
		this.redraw = redraw;
		layer.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		if (!layer.contains(this)) return;
		for (Marker other : layer) {
			other.infoWindowShown = false;
		}
		infoWindowShown = true;
		redraw.run();
	}

	public void hideInfoWindow() {
		if (infoWindowShown) {
			infoWindowShown = false;
			redraw.run();
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		if (layer.remove(this)) {
			redraw.run();
		}
	}
}
