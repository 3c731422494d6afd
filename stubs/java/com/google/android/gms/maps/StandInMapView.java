// Stand-in internals of the Google Play services maps stand-in (no real counterpart): the plain view a
// SupportMapFragment shows. It paints the map's ground overlay bounds, polygons, circles, markers and my-location
// dot over a plain background (no tiles) and shows the info window of the selected marker; it takes no touches.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

final class StandInMapView extends FrameLayout {
	private static final int BACKGROUND = 0xffe8e6df;

	private GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;
	private final FrameLayout infoWindowFrame;
	private Marker infoWindowMarker;

	StandInMapView(Context context) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(BACKGROUND);
		dp = getResources().getDisplayMetrics().density;

		infoWindowFrame = new FrameLayout(context);
		infoWindowFrame.setVisibility(GONE);
		addView(infoWindowFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void setMap(GoogleMap map) {
		this.map = map;
		onOverlaysChanged();
	}

	void setMapType(int type) {
		// Map type 0 (none) shows nothing under the overlays; every other type shows the plain ground.
		setBackgroundColor(type == 0 ? Color.TRANSPARENT : BACKGROUND);
	}

	/** Markers, shapes or the selected marker changed: rebuild the info window. */
	void onOverlaysChanged() {
		Marker selected = null;
		for (Marker marker : map.markers) {
			if (marker.isInfoWindowShown()) selected = marker;
		}
		infoWindowMarker = selected;
		infoWindowFrame.removeAllViews();
		if (selected != null) {
			// The adapter's view is attached here as a live child, whereas the real map draws a
			// static image of it, so later changes to that view show up only in this stub.
			View window = map.infoWindowAdapter != null ? map.infoWindowAdapter.getInfoWindow(selected) : null;
			if (window == null) {
				View contents = map.infoWindowAdapter != null ? map.infoWindowAdapter.getInfoContents(selected) : null;
				// This fallback window shows only the title, in black text; the real default
				// window also shows a snippet line.
				if (contents == null) {
					TextView title = new TextView(getContext());
					title.setText(selected.getTitle());
					title.setTextColor(Color.BLACK);
					contents = title;
				}
				FrameLayout frame = new FrameLayout(getContext());
				frame.setBackgroundColor(Color.WHITE);
				frame.setPadding((int) (8 * dp), (int) (8 * dp), (int) (8 * dp), (int) (8 * dp));
				detach(contents);
				frame.addView(contents);
				window = frame;
			}
			detach(window);
			infoWindowFrame.addView(window);
		}
		infoWindowFrame.setVisibility(selected != null ? VISIBLE : GONE);
		onCameraMoved();
	}

	void onCameraMoved() {
		if (infoWindowMarker != null) {
			// The info window sits just above its marker's dot.
			PointF point = map.getProjection().toPixels(infoWindowMarker.getPosition());
			infoWindowFrame.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			infoWindowFrame.setTranslationX(point.x - infoWindowFrame.getMeasuredWidth() / 2f);
			infoWindowFrame.setTranslationY(point.y - 12 * dp - infoWindowFrame.getMeasuredHeight());
		}
		invalidate();
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (map != null) onCameraMoved();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (map == null) return;
		Projection projection = map.getProjection();

		for (GroundOverlay overlay : map.groundOverlays) {
			// The plain view shows where a ground image lies, as a tinted box over its bounds.
			PointF sw = projection.toPixels(overlay.getBounds().southwest);
			PointF ne = projection.toPixels(overlay.getBounds().northeast);
			Path path = new Path();
			path.addRect(Math.min(sw.x, ne.x), Math.min(sw.y, ne.y), Math.max(sw.x, ne.x), Math.max(sw.y, ne.y), Path.Direction.CW);
			drawShape(canvas, path, 0x33607d8b, 0xff607d8b, dp);
		}

		for (Polygon polygon : map.polygons) {
			Path path = new Path();
			boolean first = true;
			for (LatLng vertex : polygon.getPoints()) {
				PointF p = projection.toPixels(vertex);
				if (first) path.moveTo(p.x, p.y);
				else path.lineTo(p.x, p.y);
				first = false;
			}
			path.close();
			drawShape(canvas, path, polygon.getFillColor(), polygon.getStrokeColor(), polygon.getStrokeWidth());
		}

		for (Circle circle : map.circles) {
			PointF c = projection.toPixels(circle.getCenter());
			float radius = (float) (circle.getRadius() / projection.metresPerPixel(circle.getCenter().latitude));
			Path path = new Path();
			path.addCircle(c.x, c.y, radius, Path.Direction.CW);
			drawShape(canvas, path, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
		}

		// Every marker is drawn as the same red dot, darker when its info window is shown; the
		// icon from MarkerOptions is never drawn here, unlike the real map, which shows it or a
		// default pin.
		for (Marker marker : map.markers) {
			PointF p = projection.toPixels(marker.getPosition());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(marker.isInfoWindowShown() ? 0xffc62828 : 0xffe53935);
			canvas.drawCircle(p.x, p.y, 8 * dp, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * dp);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(p.x, p.y, 8 * dp, paint);
		}

		if (map.myLocationEnabled && map.myLocation != null) {
			LatLng here = new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude());
			PointF p = projection.toPixels(here);
			if (map.myLocation.hasAccuracy()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0x304285f4);
				canvas.drawCircle(p.x, p.y, (float) (map.myLocation.getAccuracy() / projection.metresPerPixel(here.latitude)), paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff4285f4);
			canvas.drawCircle(p.x, p.y, 6 * dp, paint);
		}
	}

	private void drawShape(Canvas canvas, Path path, int fillColor, int strokeColor, float strokeWidth) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawPath(path, paint);
		if (strokeWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(strokeColor);
			canvas.drawPath(path, paint);
		}
	}
}
