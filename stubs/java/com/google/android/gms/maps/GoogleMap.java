// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, which needs Google Play services
// on a device): a map that keeps the markers, circles, polygons, ground overlays, camera, settings and listeners it is given and
// shows them in the plain view of its SupportMapFragment (no map tiles).
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds overlays, camera and listeners in memory and hands each change to its StandInMapView,
 * which draws them; a projection is worked out from the camera, the view size and the screen
 * density alone. Unlike the real map, the my-location layer gets fixes only from a LocationSource
 * set by the app, since no built-in provider stands behind it, and only while the fragment is
 * resumed.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	final List<Marker> markers = new ArrayList<Marker>();
	final List<Circle> circles = new ArrayList<Circle>();
	final List<Polygon> polygons = new ArrayList<Polygon>();
	final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
	final UiSettings uiSettings;
	InfoWindowAdapter infoWindowAdapter;
	OnMarkerClickListener markerClickListener;
	OnInfoWindowClickListener infoWindowClickListener;
	Location myLocation;
	boolean myLocationEnabled;

	private StandInMapView view;
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), Projection.MIN_ZOOM);
	private OnCameraChangeListener cameraChangeListener;
	private LocationSource locationSource;
	private boolean locationSourceActive;
	private boolean resumed;
	private ValueAnimator cameraAnimator;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable overlaysChanged = new Runnable() {
		@Override
		public void run() {
			if (view != null) view.onOverlaysChanged();
		}
	};

	private final Runnable notifyCameraChange = new Runnable() {
		@Override
		public void run() {
			if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
		}
	};

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (view != null) view.invalidate();
		}
	};

	GoogleMap(StandInMapView view) {
		this.uiSettings = new UiSettings();
		attachView(view);
	}

	void attachView(StandInMapView view) {
		this.view = view;
		view.setMap(this);
	}

	/**
	 * Unlike the real map, which throws SecurityException when the app holds no location
	 * permission, this stub checks no permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (!enabled) myLocation = null;
		updateLocationSource();
		overlaysChanged.run();
	}

	public void setMapType(int type) {
		if (view != null) view.setMapType(type);
	}

	/** The plain stand-in view has no indoor maps: they stay off, so only a request to disable them succeeds. */
	public boolean setIndoorEnabled(boolean enabled) {
		return !enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
		overlaysChanged.run();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * Passing null leaves the my-location layer with no source at all, while the real map goes
	 * back to its built-in location provider.
	 */
	public void setLocationSource(LocationSource source) {
		if (locationSourceActive) {
			locationSource.deactivate();
			locationSourceActive = false;
		}
		locationSource = source;
		updateLocationSource();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, overlaysChanged);
		overlaysChanged.run();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		overlaysChanged.run();
		return circle;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		overlaysChanged.run();
		return polygon;
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		GroundOverlay overlay = new GroundOverlay(options, groundOverlays, overlaysChanged);
		overlaysChanged.run();
		return overlay;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, mapWidth(), mapHeight(), density());
	}

	public void moveCamera(CameraUpdate update) {
		stopAnimation();
		setCamera(update.resolve(camera, mapWidth(), mapHeight(), density()));
		handler.removeCallbacks(notifyCameraChange);
		handler.post(notifyCameraChange);
	}

	/** Moves the camera over a short animation; the camera change listener hears the final position. */
	public void animateCamera(CameraUpdate update) {
		stopAnimation();
		final CameraPosition from = camera;
		final CameraPosition to = update.resolve(camera, mapWidth(), mapHeight(), density());
		double toLng = to.target.longitude;
		// Go the short way round the 180th meridian.
		if (toLng - from.target.longitude > 180) toLng -= 360;
		if (from.target.longitude - toLng > 180) toLng += 360;
		final double endLng = toLng;
		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				setCamera(CameraPosition.fromLatLngZoom(
						new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
								from.target.longitude + (endLng - from.target.longitude) * f),
						from.zoom + (to.zoom - from.zoom) * f));
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cameraAnimator == animator) cameraAnimator = null;
				if (!cancelled) {
					setCamera(to);
					notifyCameraChange.run();
				}
			}
		});
		cameraAnimator = animator;
		animator.start();
	}

	/** Stand-in plumbing: the fragment tells the map when it is resumed, so the location source runs only then. */
	void setResumed(boolean resumed) {
		this.resumed = resumed;
		updateLocationSource();
	}

	private void setCamera(CameraPosition position) {
		camera = position;
		if (view != null) view.onCameraMoved();
	}

	private void stopAnimation() {
		if (cameraAnimator != null) {
			ValueAnimator running = cameraAnimator;
			cameraAnimator = null;
			running.cancel();
		}
	}

	private void updateLocationSource() {
		boolean wanted = myLocationEnabled && resumed && locationSource != null;
		if (wanted && !locationSourceActive) {
			locationSourceActive = true;
			locationSource.activate(myLocationListener);
		} else if (!wanted && locationSourceActive) {
			locationSourceActive = false;
			locationSource.deactivate();
		}
	}

	// Before the plain view has been laid out, the map is taken to fill the screen.
	int mapWidth() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
	}

	int mapHeight() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
	}

	float density() {
		return metrics().density;
	}

	private DisplayMetrics metrics() {
		return view != null ? view.getResources().getDisplayMetrics()
				: android.content.res.Resources.getSystem().getDisplayMetrics();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}
}
