// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a camera move made by
// CameraUpdateFactory, worked out against the map's current camera and size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final int NEW_LATLNG = 0;
	static final int NEW_LATLNG_ZOOM = 1;
	static final int NEW_LATLNG_BOUNDS = 2;
	static final int SCROLL_BY = 3;
	static final int ZOOM_TO = 4;

	private final int kind;
	private final LatLng latLng;
	private final LatLngBounds bounds;
	private final float zoom;
	private final float x;
	private final float y;
	private final int padding;

	CameraUpdate(int kind, LatLng latLng, LatLngBounds bounds, float zoom, float x, float y, int padding) {
		this.kind = kind;
		this.latLng = latLng;
		this.bounds = bounds;
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		this.padding = padding;
	}

	/** The camera this update leads to from current, on a map of width x height pixels. */
	CameraPosition resolve(CameraPosition current, int width, int height, float density) {
		switch (kind) {
			case NEW_LATLNG:
				return CameraPosition.fromLatLngZoom(latLng, current.zoom);
			case NEW_LATLNG_ZOOM:
				return CameraPosition.fromLatLngZoom(latLng, Projection.clampZoom(zoom));
			case ZOOM_TO:
				return CameraPosition.fromLatLngZoom(current.target, Projection.clampZoom(zoom));
			case SCROLL_BY: {
				Projection projection = new Projection(current, width, height, density);
				return CameraPosition.fromLatLngZoom(projection.fromPixels(width / 2f + x, height / 2f + y), current.zoom);
			}
			default: {
				// Largest zoom at which the bounds fit inside the map less the padding on each side.
				double world0 = 256.0 * density;
				double west = bounds.southwest.longitude;
				double east = bounds.northeast.longitude;
				if (east < west) east += 360.0;
				double spanX = (east - west) / 360.0 * world0;
				double northY = Projection.worldY(bounds.northeast.latitude, world0);
				double southY = Projection.worldY(bounds.southwest.latitude, world0);
				double spanY = southY - northY;
				double fitX = spanX > 0 ? (width - 2.0 * padding) / spanX : Double.POSITIVE_INFINITY;
				double fitY = spanY > 0 ? (height - 2.0 * padding) / spanY : Double.POSITIVE_INFINITY;
				double scale = Math.min(fitX, fitY);
				float fitZoom = scale <= 0 ? Projection.MIN_ZOOM : (float) (Math.log(scale) / Math.log(2));
				double centreY = (northY + southY) / 2.0;
				LatLng centre = new LatLng(Projection.latitude(centreY, world0), (west + east) / 2.0);
				return CameraPosition.fromLatLngZoom(centre, Projection.clampZoom(fitZoom));
			}
		}
	}
}
