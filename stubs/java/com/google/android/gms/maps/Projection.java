// Stand-in for com.google.android.gms.maps.Projection (Google Play services maps): turns the camera and the map
// size into ground positions with the Web Mercator projection (256 dp world tile at zoom 0).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	private static final double MAX_LATITUDE = 85.05112878;

	private final int width;
	private final int height;
	private final double worldSize;
	private final double centreX;
	private final double centreY;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.width = width;
		this.height = height;
		this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
		this.centreX = worldX(camera.target.longitude, worldSize);
		this.centreY = worldY(camera.target.latitude, worldSize);
	}

	/**
	 * Corners here always form an axis-aligned rectangle, because this stub's camera has no tilt
	 * or bearing; the real Projection folds both in.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromPixels(0, 0);
		LatLng farRight = fromPixels(width, 0);
		LatLng nearLeft = fromPixels(0, height);
		LatLng nearRight = fromPixels(width, height);
		LatLngBounds bounds;
		if (width >= worldSize) {
			// The whole world is in view from west to east.
			bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farRight.latitude, 179.999999));
		} else {
			bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
					new LatLng(farRight.latitude, farRight.longitude));
		}
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}

	/**
	 * The real class has public toScreenLocation and fromScreenLocation working on integer Points;
	 * this stub offers only these package-private float versions.
	 */
	PointF toPixels(LatLng point) {
		return new PointF((float) (worldX(point.longitude, worldSize) - centreX + width / 2.0),
				(float) (worldY(point.latitude, worldSize) - centreY + height / 2.0));
	}

	LatLng fromPixels(float x, float y) {
		double wx = centreX + x - width / 2.0;
		double wy = Math.max(0, Math.min(worldSize, centreY + y - height / 2.0));
		return new LatLng(latitude(wy, worldSize), wx / worldSize * 360.0 - 180.0);
	}

	/** Ground metres covered by one pixel at the given latitude. */
	double metresPerPixel(double latitude) {
		return 2.0 * Math.PI * 6378137.0 * Math.cos(Math.toRadians(latitude)) / worldSize;
	}

	static float clampZoom(float zoom) {
		if (Float.isNaN(zoom)) return MIN_ZOOM;
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	static double worldX(double longitude, double worldSize) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	static double worldY(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double latitude(double worldY, double worldSize) {
		double n = Math.PI * (1 - 2 * worldY / worldSize);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
