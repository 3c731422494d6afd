package com.torrira.ucdroid.map;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.geo.GeometryException;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.PolygonRegion;
import com.torrira.ucdroid.geo.Region;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the site's floor plans over the map as ground overlays. The plans come from the site API's
 * "maps" list: {"maps":[{"image":"<url>","area":{"floor":1,"area":"POLYGON((lng lat,...))"}}]};
 * each image is stretched over the bounds of its area.
 *
 * The mode is the floor whose plans are drawn (0 = plans without a floor). Plans are drawn only in
 * high-accuracy mode, which is on while the camera looks inside the site's high-accuracy area
 * (LocationTracker.getZone). In map debug mode the radio group sets it by hand (radiobutton_high or
 * radiobutton_low). Every switch is reported to the ModeChangeListener.
 */
public class OverlayController {

	public interface ModeChangeListener {
		void onModeChanged(boolean modeHighAccuracy);
	}

	private static class FloorPlan {
		int floor;
		String imageUrl;
		LatLngBounds bounds;
		BitmapDescriptor image;
		GroundOverlay overlay;
		boolean loading;
	}

	private final FragmentActivity activity;
	private final GoogleMap googleMap;
	private final RequestQueue requestQueue;
	private final ModeChangeListener listener;

	private RadioGroup modeGroup;
	// null until the maps list has been read
	private List<FloorPlan> plans;
	private boolean loadingPlans;
	private int floor;
	private boolean highAccuracy;
	private boolean cameraInside;

	public OverlayController(FragmentActivity activity, GoogleMap googleMap, RequestQueue requestQueue,
			ModeChangeListener listener) {
		this.activity = activity;
		this.googleMap = googleMap;
		this.requestQueue = requestQueue;
		this.listener = listener;
	}

	private final RadioGroup.OnCheckedChangeListener modeGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			setHighAccuracy(checkedId == R.id.radiobutton_high);
		}
	};

	private final Response.Listener<JSONObject> mapsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			loadingPlans = false;
			plans = new ArrayList<FloorPlan>();

			JSONArray items = JsonOptReader.optJSONArray(response, "maps");
			int size = (items != null) ? items.length() : 0;
			for (int i = 0; i < size; i++) {
				JSONObject item = JsonOptReader.optJSONObject(items, i);
				JSONObject area = (item != null) ? JsonOptReader.optJSONObject(item, "area") : null;
				String image = (item != null) ? JsonOptReader.optString(item, "image") : null;
				String wkt = (area != null) ? JsonOptReader.optString(area, "area") : null;
				// An entry without an image or a readable area cannot be placed, so it is skipped.
				if (image == null || wkt == null) {
					continue;
				}
				Point min = new Point(0, 0);
				Point max = new Point(0, 0);
				try {
					new PolygonRegion(wkt, 1000).getBounds(min, max);
				} catch (GeometryException e) {
					continue;
				}

				FloorPlan plan = new FloorPlan();
				plan.floor = JsonOptReader.optInt(area, "floor");
				plan.imageUrl = image;
				plan.bounds = new LatLngBounds(new LatLng(min.latitude, min.longitude),
						new LatLng(max.latitude, max.longitude));
				plans.add(plan);
			}
			showPlans();
		}
	};

	private final Response.ErrorListener mapsErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// plans stays null, so the next start asks again.
			loadingPlans = false;
		}
	};

	/**
	 * Takes the mode from where the camera is, loads the plans once, and follows the debug radio
	 * group until stop. Safe to call again after stop.
	 */
	public void start() {
		modeGroup = (RadioGroup) activity.findViewById(R.id.radiogroup);
		modeGroup.setOnCheckedChangeListener(modeGroupListener);

		cameraInside = isInsideZone(googleMap.getCameraPosition());
		setHighAccuracy(cameraInside);

		if (plans == null) {
			if (!loadingPlans) {
				loadingPlans = true;
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
						ApiUrls.Maps.getMapsUri().toString(), null, mapsListener, mapsErrorListener);
				request.setTag(this);
				requestQueue.add(request);
			}
		} else {
			showPlans();
		}
	}

	/**
	 * Cancels the pending downloads and stops following the radio group. Drawn plans stay on the
	 * map.
	 */
	public void stop() {
		requestQueue.cancelAll(this);
		loadingPlans = false;
		if (plans != null) {
			for (FloorPlan plan : plans) {
				plan.loading = false;
			}
		}
		modeGroup.setOnCheckedChangeListener(null);
	}

	/**
	 * Switches high-accuracy mode when the camera crosses the edge of the high-accuracy area. A
	 * mode set by hand stays until the next crossing.
	 */
	public void onCameraChanged(CameraPosition position) {
		boolean inside = isInsideZone(position);
		if (inside != cameraInside) {
			cameraInside = inside;
			setHighAccuracy(inside);
		}
	}

	/**
	 * The floor whose plans are drawn, or 0 outside high-accuracy mode.
	 */
	public int getMode() {
		return highAccuracy ? floor : 0;
	}

	public void setMode(int mode) {
		floor = mode;
		if (plans != null) {
			showPlans();
		}
	}

	private boolean isInsideZone(CameraPosition position) {
		Region zone = LocationTracker.getInstance().getZone();
		if (zone == null || position == null) {
			return false;
		}
		Point target = new Point(position.target.longitude, position.target.latitude);
		return zone.countHits(target, 1000, 0) > 0;
	}

	private void setHighAccuracy(boolean high) {
		if (high == highAccuracy) {
			return;
		}
		highAccuracy = high;

		// Keeps the debug radio group showing the mode; its listener then sees no change.
		modeGroup.check(high ? R.id.radiobutton_high : R.id.radiobutton_low);
		if (plans != null) {
			showPlans();
		}
		listener.onModeChanged(high);
	}

	/**
	 * Removes the plans that are no longer wanted and draws the wanted ones, downloading their
	 * images first.
	 */
	private void showPlans() {
		for (final FloorPlan plan : plans) {
			boolean wanted = highAccuracy && plan.floor == floor;

			if (!wanted) {
				if (plan.overlay != null) {
					plan.overlay.remove();
					plan.overlay = null;
				}
			} else if (plan.overlay == null) {
				if (plan.image != null) {
					plan.overlay = googleMap.addGroundOverlay(new GroundOverlayOptions()
							.image(plan.image).positionFromBounds(plan.bounds));
				} else if (!plan.loading) {
					plan.loading = true;
					ImageRequest request = new ImageRequest(plan.imageUrl, new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap) {
							plan.loading = false;
							plan.image = BitmapDescriptorFactory.fromBitmap(bitmap);
							showPlans();
						}
					}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Tried again on the next redraw.
							plan.loading = false;
						}
					});
					request.setTag(this);
					requestQueue.add(request);
				}
			}
		}
	}
}
