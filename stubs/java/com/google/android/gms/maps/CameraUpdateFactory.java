// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps): makes the camera moves
// the app hands to GoogleMap.moveCamera and animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds CameraUpdate values that the map resolves later; unlike the real factory, it works before
 * the maps library has been initialized.
 */
public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(CameraUpdate.NEW_LATLNG, latLng, null, 0f, 0f, 0f, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(CameraUpdate.NEW_LATLNG_ZOOM, latLng, null, zoom, 0f, 0f, 0);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(CameraUpdate.NEW_LATLNG_BOUNDS, null, bounds, 0f, 0f, 0f, padding);
	}

	public static CameraUpdate scrollBy(float xPixel, float yPixel) {
		return new CameraUpdate(CameraUpdate.SCROLL_BY, null, null, 0f, xPixel, yPixel, 0);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(CameraUpdate.ZOOM_TO, null, null, zoom, 0f, 0f, 0);
	}
}
