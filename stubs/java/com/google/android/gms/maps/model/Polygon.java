// Stand-in for com.google.android.gms.maps.model.Polygon (Google Play services maps): a polygon the stand-in map
// keeps and draws, as its PolygonOptions gave it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<LatLng> points;
	private final int fillColor;
	private final int strokeColor;
	private final float strokeWidth;

	public Polygon(PolygonOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.fillColor = options.getFillColor();
		this.strokeColor = options.getStrokeColor();
		this.strokeWidth = options.getStrokeWidth();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
