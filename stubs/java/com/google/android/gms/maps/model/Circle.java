// Stand-in for com.google.android.gms.maps.model.Circle (Google Play services maps): a circle the stand-in map
// keeps and draws, as its CircleOptions gave it.
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;
	private final int fillColor;
	private final int strokeColor;
	private final float strokeWidth;

	public Circle(CircleOptions options) {
		if (options.getCenter() == null) throw new NullPointerException("a center is required.");
		this.center = options.getCenter();
		this.radius = options.getRadius();
		this.fillColor = options.getFillColor();
		this.strokeColor = options.getStrokeColor();
		this.strokeWidth = options.getStrokeWidth();
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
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
