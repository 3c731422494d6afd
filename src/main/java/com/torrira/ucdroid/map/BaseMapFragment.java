/*
 * Runs a map screen that subclasses build on. It connects a shared location hub to the map's
 * my-location layer, draws place markers with icons taken from the current site's files or from a
 * drawable, and passes marker and camera events to the abstract hooks. initMap must be called
 * first: it registers the location listener, asks for the map and reads the site settings, and the
 * ready callback then sets up the map, its listeners, its location source and the overlay
 * controller. markerMap links each drawn marker to its Place, and iconCache with markerIconKeys
 * lets getIconHeight find the height of a place's icon. Pause, resume and view destruction stop,
 * restart or detach these parts.
 */
package com.torrira.ucdroid.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.geo.CircleRegion;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.PolygonRegion;
import com.torrira.ucdroid.geo.Region;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseMapFragment extends Fragment {
	/**
	 * Process-wide singletons: every instance of this fragment reads and listens to the same hub
	 * and tracker.
	 */
	private static final LocationHub locationProvider = LocationHub.getInstance();
	private static final LocationTracker appController = LocationTracker.getInstance();

	protected GoogleMap googleMap;
	protected View mapMainView;

	/**
	 * Set by the location source's activate and cleared by deactivate; while it is null,
	 * initLocationOverlay drops every fix.
	 */
	private LocationSource.OnLocationChangedListener locationListener;

	private RequestQueue requestQueue;
	private float defaultZoom;
	private String iconDirectory;
	/**
	 * pinWidth is three quarters of the map_pin_spot width and pinHeight its full height; file
	 * icons are scaled to pinWidth, and pinHeight is the fallback icon height.
	 */
	private float pinWidth, pinHeight;
	private RadioGroup modeGroup;
	private TextView floorText;
	private TextView accuracyText;
	private OverlayController overlayController;

	/**
	 * Maps a place to the iconCache key of the first file icon loaded for it; getIconHeight reads
	 * it.
	 */
	private Map<Place, Integer> markerIconKeys = new HashMap<Place, Integer>();
	/**
	 * Keyed by String.hashCode of a file path or of a resource id's decimal text; each value pairs
	 * the descriptor with the icon height in pixels.
	 */
	private Map<Integer, Pair<BitmapDescriptor, Float>> iconCache = new HashMap<Integer, Pair<BitmapDescriptor, Float>>();

	/**
	 * Lets click callbacks turn a Marker back into the Place it was made from; replaceMarkers
	 * empties it.
	 */
	protected Map<Marker, Place> markerMap = new HashMap<Marker, Place>();

	private final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			BaseMapFragment.this.googleMap = googleMap;

			Context context = BaseMapFragment.this.getContext();

			// Without the fine-location grant the my-location layer stays off and only a toast
			// explains why; enabling it anyway would throw a SecurityException.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, R.string.permission_excuse_location, Toast.LENGTH_LONG).show();
			} else {
				BaseMapFragment.this.googleMap.setMyLocationEnabled(true);
			}

			BaseMapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			BaseMapFragment.this.googleMap.setIndoorEnabled(false);

			UiSettings mapSettings = BaseMapFragment.this.googleMap.getUiSettings();
			mapSettings.setCompassEnabled(true);
			mapSettings.setMapToolbarEnabled(false);
			mapSettings.setZoomControlsEnabled(false);
			mapSettings.setMyLocationButtonEnabled(true);
			mapSettings.setRotateGesturesEnabled(true);
			mapSettings.setScrollGesturesEnabled(true);
			mapSettings.setZoomGesturesEnabled(true);

			//Customize the info window
			BaseMapFragment.this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				// Inflated once and reused for every marker, so only the title is refreshed on
				// each call.
				final View balloonView = getActivity().getLayoutInflater().inflate(R.layout.map_balloon, null);

				@Override
				public View getInfoContents(Marker marker) {
					((TextView) balloonView.findViewById(R.id.title)).setText(marker.getTitle());
					return balloonView;
				}

				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the default window frame and makes the map call
					// getInfoContents for the body.
					return null;
				}
			});

			/** Set callbacks for user interaction with the map object. */
			BaseMapFragment.this.googleMap.setOnMarkerClickListener(markerClickListener);
			BaseMapFragment.this.googleMap.setOnInfoWindowClickListener(markerInfoClickListener);
			BaseMapFragment.this.googleMap.setOnCameraChangeListener(cameraChangeListener);

			/** rendering the map. */
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(appController.getLastLatLng(), defaultZoom));

			// The my-location dot gets positions only through this source; activate pushes the
			// hub's last fix straight away so the dot appears without waiting for the next update.
			googleMap.setLocationSource(new LocationSource() {
				@Override
				public void deactivate() {
					BaseMapFragment.this.locationListener = null;
				}

				@Override
				public void activate(LocationSource.OnLocationChangedListener mylocationListener) {
					BaseMapFragment.this.locationListener = mylocationListener;

					initLocationOverlay(locationProvider.getLastFix());
				}
			});

			// Built here because it needs the map, so it is null until the map is ready; the
			// lifecycle methods and the mode getters check for that.
			overlayController = new OverlayController(getActivity(), BaseMapFragment.this.googleMap,
					requestQueue, modeChangeListener);
			overlayController.start();

			if (AppCommon.getInstance().isMapDebug()) {
				// Debug only: outlines the tracker's zone with a transparent fill, an opaque blue
				// stroke (0xff0000ff) and width 8, shows the debug panel and selects the
				// high-accuracy radio button.
				addOverlay(appController.getZone(), 0, 0xff0000ff, 8);

				getActivity().findViewById(R.id.map_debug).setVisibility(View.VISIBLE);
				modeGroup.check(R.id.radiobutton_high);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Restarts what onPause stopped. Before the map is ready onMapReady starts it.
		if (overlayController != null) {
			overlayController.start();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Undoes the addListener in initMap, so the hub stops calling into this fragment after its
		// view is gone.
		locationProvider.removeListener(locationCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (overlayController != null) {
			overlayController.stop();
		}
	}

	/**
	 * Sends each new fix from the hub to the map's location layer; beacon changes are ignored.
	 */
	private final LocationHub.LocationListener locationCallback = new LocationHub.LocationListener() {

		@Override
		public void onFixChanged(LocationFix fix, int accuracyMode) {
			initLocationOverlay(fix);
		}

		@Override
		public void onBeaconsChanged(UCode ucode, int mode, int type) {
		}
	};

	/**
	 * changeType is 0 for a camera change, 1 after the overlay switches to normal mode and 2 after
	 * it switches to high accuracy.
	 */
	protected abstract void onCameraMoved(CameraPosition position, int changeType);
	/**
	 * The return value goes back to the map: true consumes the click, so the default centering and
	 * info window do not happen.
	 */
	protected abstract boolean onMarkerClicked(Place location);
	protected abstract void onMarkerInfoClicked(Place location);

	private final GoogleMap.OnMarkerClickListener markerClickListener =
			new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Null when the marker was not made by createMarker, and the hook receives
					// that null.
					Place location = markerMap.get(marker);
					return onMarkerClicked(location);
				}
			};

	private final GoogleMap.OnInfoWindowClickListener markerInfoClickListener =
			new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					Place location = markerMap.get(marker);
					BaseMapFragment.this.onMarkerInfoClicked(location);
				}
			};

	private final GoogleMap.OnCameraChangeListener cameraChangeListener =
			new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					// Camera events can come before the overlay controller exists, because the
					// listener is set before the controller is built.
					if (BaseMapFragment.this.overlayController != null) {
						BaseMapFragment.this.overlayController.onCameraChanged(position);
					}
					BaseMapFragment.this.onCameraMoved(position, 0);
				}
			};

	private final OverlayController.ModeChangeListener modeChangeListener = new OverlayController.ModeChangeListener() {
		@Override
		public void onModeChanged(boolean modeHighAccuracy) {
			CameraPosition camera = googleMap.getCameraPosition();
			int changeType = modeHighAccuracy ? 2 : 1;
			BaseMapFragment.this.onCameraMoved(camera, changeType);
		}
	};

	public final void initMap(RequestQueue requestQueue) {
		// Once the map is ready, later calls do nothing.
		if (googleMap != null) {
			return;
		}

		locationProvider.addListener(locationCallback);

		// Looks up views on the host activity, so its layout must already be set before this is
		// called.
		mapMainView = getActivity().findViewById(R.id.map_main);

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(mapReadyCallback);

		this.requestQueue = requestQueue;

		SiteInfo currentSite = SiteManager.getInstance().getCurrentSite();

		if (currentSite != null) {
			defaultZoom = currentSite.getDefaultZoom();
			iconDirectory = currentSite.getMapMarkersPath();
		} else {
			// Without a current site the zoom is 16 and no icon directory is used, so every marker
			// gets the drawable icon.
			defaultZoom = 16;
			iconDirectory = null;
		}

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_spot);
		pinWidth = 0.75f * bitmap.getWidth();
		pinHeight = bitmap.getHeight();

		modeGroup = (RadioGroup) getActivity().findViewById(R.id.radiogroup);

		floorText = (TextView) getActivity().findViewById(R.id.textview_floor);
		accuracyText = (TextView) getActivity().findViewById(R.id.textview_accuracy);
	}

	/**
	 * Decodes each path once and scales it to pinWidth wide, keeping its aspect ratio. With
	 * pinWidth 48 and a 96x128 file, the factor is 96/48 = 2 and the height 128/2 = 64, so the
	 * icon is 48x64 and 64 is cached as its height.
	 */
	private BitmapDescriptor loadBitmapIcon(Place location, String filePath) {
		int hash = filePath.hashCode();
		Pair<BitmapDescriptor, Float> cacheIcons = iconCache.get(hash);

		if (cacheIcons == null) {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);

			float pinHeightRatio = ((float) bitmap.getHeight()) / (bitmap.getWidth() / pinWidth);
			Bitmap pinBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) pinWidth, (int) pinHeightRatio, false);
			cacheIcons = Pair.create(BitmapDescriptorFactory.fromBitmap(pinBitmap), pinHeightRatio);
			iconCache.put(hash, cacheIcons);
		}

		// Only the first file icon of a place is recorded; a later variant, such as the bookmarked
		// one, does not replace it.
		if (markerIconKeys.get(location) == null) {
			markerIconKeys.put(location, hash);
		}

		return cacheIcons.first;
	}

	private BitmapDescriptor resourceIcon(int resId) {
		int hash = String.valueOf(resId).hashCode();
		Pair<BitmapDescriptor, Float> cacheIcons = iconCache.get(hash);
		if (cacheIcons == null) {
			// Resource icons are not scaled, and pinHeight is stored as their height rather than
			// the drawable's own.
			cacheIcons = Pair.create(BitmapDescriptorFactory.fromResource(resId), pinHeight);
			iconCache.put(hash, cacheIcons);
		}
		return cacheIcons.first;
	}

	/**
	 * Lookup order is the ucode file, then the single-category file, then the directory's default
	 * file, then the given drawable. The bookmarked variants add the suffixes "_b", "b" and
	 * "Bookmarked"; for example, category 5 bookmarked gives "<dir>/category_5b.png".
	 */
	private BitmapDescriptor iconFor(Place location, int defaultIconId) {

		// The bookmarked variant is chosen only when the caller passed the bookmark pin as the
		// fallback drawable.
		boolean bookmarked = defaultIconId == R.drawable.map_pin_bookmark;

		String iconPath;
		File f;
		if (iconDirectory != null) {
			iconPath = String.format("%s/ucode_%s%s.png", iconDirectory, location.getUcode(), bookmarked? "_b" : "");
			f = new File(iconPath);
			if (f.exists()) {
				return loadBitmapIcon(location, iconPath);
			} else {
				List<Integer> categories = location.getCategories();
				// A category icon is tried only when the place has exactly one category; with none
				// or several, the default file comes next.
				if (categories.size() == 1) {
					iconPath = String.format("%s/category_%d%s.png",
							iconDirectory, categories.get(0), bookmarked ? "b" : "");
					f = new File(iconPath);
					if (f.exists()) {
						return loadBitmapIcon(location, iconPath);
					}
				}

				iconPath = String.format("%s/default%s.png",
						iconDirectory, bookmarked ? "Bookmarked" : "");
				f = new File(iconPath);
				if (f.exists()) {
					return loadBitmapIcon(location, iconPath);
				}
			}
		}
		return resourceIcon(defaultIconId);
	}

	/**
	 * Returns the position so showMarkers can centre on it or add it to the bounds.
	 */
	private LatLng createMarker(Place place, int defaultIconId, boolean showInfoWindow) {
		LatLng latLng = place.getLatLng();
		String title = place.getTitle();
		BitmapDescriptor icon = iconFor(place, defaultIconId);

		MarkerOptions markerOptions = new MarkerOptions()
				.position(latLng).title(title).icon(icon);
		Marker marker = googleMap.addMarker(markerOptions);

		markerMap.put(marker, place);
		if (showInfoWindow) marker.showInfoWindow();

		return latLng;
	}

	/**
	 * Adds markers without removing earlier ones. For example, flags 3 both animates and fits;
	 * flags 0 only draws. An empty list draws nothing and, when fitting, returns the camera to the
	 * last known position.
	 */
	protected void showMarkers(List<Place> locations,
							   int flags, int defaultIconId, LatLng selectedPoint) {
		// Bit 1 animates the camera move. Bit 2 fits the camera to the markers.
		boolean animate = (flags & 1) == 1;
		boolean fitCameraView = (flags & 2) == 2;

		CameraUpdate update = null;
		LatLng targetPoint = null;

		if (locations == null || locations.size() == 0) {
			if (fitCameraView) {
				targetPoint = appController.getLastLatLng();
				update = CameraUpdateFactory.newLatLngZoom(targetPoint, defaultZoom);
			}
		} else if (locations.size() == 1) {
			// A single marker opens its info window and, when fitting, is centred at defaultZoom.
			targetPoint = createMarker(
					locations.get(0), defaultIconId, true);
			if (fitCameraView) {
				update = CameraUpdateFactory.newLatLngZoom(targetPoint, defaultZoom);
			}
		} else {
			//Need append multiple markers
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (Place loc : locations) {
				boundsBuilder.include(createMarker(loc, defaultIconId, false));
			}
			if (fitCameraView) {
				// Several markers are fitted inside their bounding box with 50 pixels of padding.
				update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
			}
		}

		moveCamera(update, animate, selectedPoint);
	}

	protected void replaceMarkers(List<Place> locations,
								  int flags, int defaultIconId, LatLng selectedPoint) {
		Iterator<Map.Entry<Marker, Place>> markers = markerMap.entrySet().iterator();

		while (markers.hasNext()) {
			Map.Entry<Marker, Place> entry = markers.next();
			Marker marker = entry.getKey();
			// Each marker is taken off the map before the map is cleared; clearing alone would
			// leave them drawn.
			marker.remove();
		}
		markerMap.clear();

		showMarkers(locations, flags, defaultIconId, selectedPoint);
	}

	public void addOverlay(Region shape, int fillColor, int strokeColor, int strokeWidth) {
		// Null shapes and Region types other than circle and polygon are ignored. Shapes added
		// here are not tracked, so replaceMarkers leaves them in place.
		if (shape == null) return;

		if (shape instanceof CircleRegion) {
			CircleRegion circle = (CircleRegion) shape;
			LatLng center = new LatLng(circle.getCenter().latitude, circle.getCenter().longitude);

			CircleOptions circleOpts = new CircleOptions();
			circleOpts.center(center);
			circleOpts.radius(circle.getRadius());
			circleOpts.fillColor(fillColor);
			circleOpts.strokeColor(strokeColor);
			circleOpts.strokeWidth(strokeWidth);
			googleMap.addCircle(circleOpts);
		} else if (shape instanceof PolygonRegion) {
			PolygonRegion polygon = (PolygonRegion) shape;
			List<LatLng> vertices = new ArrayList<LatLng>();
			for (Point p : polygon.getVertices()) {
				vertices.add(new LatLng(p.latitude, p.longitude));
			}

			PolygonOptions polyOpts = new PolygonOptions();
			polyOpts.addAll(vertices);
			polyOpts.fillColor(fillColor);
			polyOpts.strokeColor(strokeColor);
			polyOpts.strokeWidth(strokeWidth);
			googleMap.addPolygon(polyOpts);
		}

	}

	/**
	 * Reached from the hub's callback and from the source's activate. It builds an Android
	 * Location from the fix, with accuracy narrowed to float, and hands it to the map.
	 */
	private synchronized void initLocationOverlay(LocationFix fix) {
		if (fix == null) {
			return;
		}

		if (locationListener == null) {
			return;
		}

		Location loc = new Location("MyLocation");
		loc.setLatitude(fix.getPoint().latitude);
		loc.setLongitude(fix.getPoint().longitude);
		loc.setAccuracy((float) fix.getAccuracy());

		locationListener.onLocationChanged(loc);

		if (AppCommon.getInstance().isMapDebug()) {
			// Debug text shows the fix's altitude as the floor.
			floorText.setText(String.format("floor=%f", fix.getAltitude()));
			accuracyText.setText(String.format("accuracy=%f", fix.getAccuracy()));
		}
	}

	private void moveCamera(CameraUpdate update, boolean animate, LatLng pos) {
		if (googleMap == null) return;

		if (update != null) {
			// Followed by a point, the update is applied at once: a second animation would cancel it.
			if (animate && pos == null) {
				googleMap.animateCamera(update);
			} else {
				googleMap.moveCamera(update);
			}
		}

		// When a point is given, the camera ends centred on it and keeps the zoom set by any
		// update before it, for example the bounds fit.
		if (pos != null) {
			update = CameraUpdateFactory.newLatLng(pos);
			if (animate) {
				googleMap.animateCamera(update);
			} else {
				googleMap.moveCamera(update);
			}
		}
	}

	/**
	 * Returns the scaled height of the place's file icon, or pinHeight when it had none or only a
	 * drawable icon.
	 */
	protected float getIconHeight(Place location) {
		Integer key = markerIconKeys.get(location);

		if (key != null) {
			Pair<BitmapDescriptor, Float> cacheIcons = iconCache.get(key);
			if (cacheIcons != null) {
				return cacheIcons.second;
			}
		}

		return pinHeight;
	}

	protected int getOverlayMode() {
		// Reports mode 0 until the map is ready.
		if (overlayController == null) return 0;

		return overlayController.getMode();
	}

	protected void setOverlayMode(int mode) {
		// Ignored until the map is ready.
		if (overlayController == null) return;

		overlayController.setMode(mode);
	}

	protected boolean isMapReady() {
		return googleMap != null;
	}
}
