// Stand-in for com.evvivo.architect.ArchitectView of the AR SDK (not served; the real one needs a camera and a
// licence). A whole AR engine is not rebuilt: the view holds a WebView (in the private field "b", which the app
// reads by reflection) that loads the AR world, runs the app's scripts once the world has loaded, keeps the
// location and POIs it is given and passes locations on to the world (geo feature), hands the JSON messages the
// world sends through window.architect.sendJSONObject(json) to the listeners, and plays the world's videos through
// the video plug-in (window.architect.createVideo/playVideo/pauseVideo/resumeVideo/stopVideo/destroyVideo).
// With no camera, captures show a black camera frame (with the world drawn over it in mode 1). No licence check.
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ArchitectView extends FrameLayout {
	private static final String TAG = "ArchitectView";
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private WebView b;
	private ArchitectStartupConfiguration configuration;
	private VideoEngine videos;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ArchitectWorldLoadedListener> worldLoadedListeners = new CopyOnWriteArrayList<ArchitectWorldLoadedListener>();
	private final List<ArchitectJavaScriptInterfaceListener> jsListeners = new CopyOnWriteArrayList<ArchitectJavaScriptInterfaceListener>();
	private final List<SensorAccuracyChangeListener> accuracyListeners = new CopyOnWriteArrayList<SensorAccuracyChangeListener>();
	private final List<String> pendingScripts = new ArrayList<String>();
	private final AtomicLong nextVideoId = new AtomicLong(1);
	private String worldUrl;
	private boolean worldLoaded;
	private double[] location;// latitude, longitude, altitude (NaN when unknown), accuracy
	private float cullingDistance = 50000f;
	private SensorEventListener compassListener;

	public ArchitectView(Context context) {
		super(context);
	}

	public ArchitectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets up the world's web view; throws IllegalArgumentException without a configuration. */
	public void onCreate(ArchitectStartupConfiguration config) {
		if (config == null) throw new IllegalArgumentException("ArchitectStartupConfiguration must not be null");
		configuration = config;
		setBackgroundColor(Color.BLACK);// no camera: the camera layer stays black
		b = new WebView(getContext());
		WebSettings settings = b.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		b.setBackgroundColor(Color.TRANSPARENT);
		b.addJavascriptInterface(new WorldBridge(), "architect");
		b.setWebViewClient(new WorldClient());
		videos = new VideoEngine(findActivity(getContext()));
	}

	/** Puts the world's web view over the camera layer. */
	public void onPostCreate() {
		if (b == null) throw new IllegalStateException("onCreate must be called before onPostCreate");
		if (b.getParent() == null) {
			addView(b, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/** Loads the world: a URL, or a path inside the app's assets. */
	public void load(String url) throws IOException {
		if (b == null) throw new IllegalStateException("onCreate must be called before load");
		if (url == null || url.isEmpty()) throw new IOException("no world URL given");
		String resolved = url;
		if (!url.contains(":")) {
			// A bare path names a world inside the assets; it must be there.
			InputStream in = getContext().getAssets().open(url);
			in.close();
			resolved = ASSET_PREFIX + url;
		}
		worldUrl = resolved;
		worldLoaded = false;
		b.loadUrl(resolved);
	}

	/** Runs a script in the world; scripts given before the world has loaded run, in order, once it has. */
	public void callJavascript(final String js) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callJavascript(js);
				}
			});
			return;
		}
		String script = js.startsWith("javascript:") ? js.substring("javascript:".length()) : js;
		if (worldLoaded && b != null) {
			b.evaluateJavascript(script, null);
		} else {
			pendingScripts.add(script);
		}
	}

	public void setLocation(double latitude, double longitude, double altitude, float accuracy) {
		location = new double[]{latitude, longitude, altitude, accuracy};
		sendLocation();
	}

	public void setLocation(double latitude, double longitude, float accuracy) {
		location = new double[]{latitude, longitude, Double.NaN, accuracy};
		sendLocation();
	}

	/** Objects farther than this many metres are left out of the world. */
	public void setCullingDistance(float distance) {
		cullingDistance = distance;
		sendLocation();
	}

	/** Mode 0 captures the camera only, mode 1 the camera with the world over it. */
	public void captureScreen(int captureMode, final CaptureScreenCallback callback) {
		int width = Math.max(1, getWidth());
		int height = Math.max(1, getHeight());
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		if (captureMode == 1 && b != null) {
			b.draw(canvas);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onScreenCaptured(bitmap);
			}
		});
	}

	public void registerWorldLoadedListener(ArchitectWorldLoadedListener listener) {
		worldLoadedListeners.add(listener);
	}

	public void addArchitectJavaScriptInterfaceListener(ArchitectJavaScriptInterfaceListener listener) {
		jsListeners.add(listener);
	}

	/** The compass accuracy comes from the magnetic field sensor while anyone listens. */
	public void registerSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		accuracyListeners.add(listener);
		if (compassListener != null) return;
		SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor magnetic = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
		if (magnetic == null) return;
		compassListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Only the accuracy matters here; the heading is not used without a camera view.
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				for (SensorAccuracyChangeListener l : accuracyListeners) {
					l.onCompassAccuracyChanged(accuracy);
				}
			}
		};
		sensors.registerListener(compassListener, magnetic, SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		accuracyListeners.remove(listener);
		if (accuracyListeners.isEmpty()) stopCompass();
	}

	public void onResume() {
		if (b != null) b.onResume();
		if (videos != null) videos.onResume();
	}

	public void onPause() {
		if (videos != null) videos.onPause();
		if (b != null) b.onPause();
	}

	public void onDestroy() {
		stopCompass();
		if (videos != null) videos.releaseAll();
		if (b != null) {
			removeView(b);
			b.destroy();
		}
		worldLoaded = false;
		pendingScripts.clear();
	}

	/** Drops the world's in-memory resource cache. */
	public void onLowMemory() {
		if (b != null) b.clearCache(false);
	}

	/** Drops the world's resource cache, on disk too. */
	public void clearCache() {
		if (b != null) b.clearCache(true);
	}

	private void stopCompass() {
		if (compassListener != null) {
			SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensors.unregisterListener(compassListener);
			compassListener = null;
		}
	}

	/** With the geo feature on, the world hears each location as an "architectlocation" event on window. */
	private void sendLocation() {
		if (location == null || configuration == null || (configuration.getFeatures() & 1) == 0) return;
		String altitude = Double.isNaN(location[2]) ? "null" : String.valueOf(location[2]);
		callJavascript("window.dispatchEvent(new CustomEvent('architectlocation', {detail: {latitude: " + location[0]
				+ ", longitude: " + location[1] + ", altitude: " + altitude + ", accuracy: " + location[3]
				+ ", cullingDistance: " + cullingDistance + "}}));");
	}

	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private final class WorldClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (worldLoaded || worldUrl == null) return;
			worldLoaded = true;
			for (String script : pendingScripts) {
				view.evaluateJavascript(script, null);
			}
			pendingScripts.clear();
			for (ArchitectWorldLoadedListener listener : worldLoadedListeners) {
				listener.worldWasLoaded(url);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (!request.isForMainFrame()) return;
			for (ArchitectWorldLoadedListener listener : worldLoadedListeners) {
				listener.worldLoadFailed(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
			}
		}
	}

	/** What the world calls as window.architect; calls arrive on a web view thread and are run on the main one. */
	private final class WorldBridge {
		@JavascriptInterface
		public void sendJSONObject(String json) {
			final JSONObject message;
			try {
				message = new JSONObject(json);
			} catch (JSONException e) {
				Log.w(TAG, "world sent a message that is not a JSON object: " + json);
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (ArchitectJavaScriptInterfaceListener listener : jsListeners) {
						listener.onJSONObjectReceived(message);
					}
				}
			});
		}

		/** Returns the id of the new video; it plays once playVideo is called. */
		@JavascriptInterface
		public long createVideo(final String path) {
			final long id = nextVideoId.getAndIncrement();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videos != null) videos.create(id, path);
				}
			});
			return id;
		}

		@JavascriptInterface
		public void playVideo(final long id, final int loopCount) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videos != null) videos.play(id, loopCount);
				}
			});
		}

		@JavascriptInterface
		public void pauseVideo(final long id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videos != null) videos.pause(id);
				}
			});
		}

		@JavascriptInterface
		public void resumeVideo(final long id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videos != null) videos.resume(id);
				}
			});
		}

		@JavascriptInterface
		public void stopVideo(final long id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videos != null) videos.stop(id);
				}
			});
		}

		@JavascriptInterface
		public void destroyVideo(final long id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videos != null) videos.destroy(id);
				}
			});
		}
	}

	public interface SensorAccuracyChangeListener {
		void onCompassAccuracyChanged(int accuracy);
	}

	public interface ArchitectWorldLoadedListener {
		void worldWasLoaded(String url);

		void worldLoadFailed(int errorCode, String description, String failingUrl);
	}

	public interface CaptureScreenCallback {
		void onScreenCaptured(Bitmap bitmap);
	}
}
