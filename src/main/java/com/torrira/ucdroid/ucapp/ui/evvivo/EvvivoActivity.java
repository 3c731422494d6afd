/*
 * Hosts an augmented-reality world in an ArchitectView: it loads the world path from the intent
 * extras, pushes GPS fixes and an optional spot list into it, and answers JSON messages the
 * world's JavaScript sends back. Those messages can take screenshots, open spots, content or
 * links, keep small per-site values in shared preferences, and share the last saved image.
 * Captures flow from a CaptureRequest through captureScreenCallback, which rotates the bitmap by
 * the orientation recorded at request time, saves it under DCIM/Camera and returns a JPEG data URL
 * to JavaScript. Lifecycle callbacks are forwarded to the view, the location updater and page
 * tracking. Any pause after a resume finishes the activity unless a share was started.
 */
package com.torrira.ucdroid.ucapp.ui.evvivo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;
import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.evvivo.architect.ArchitectJavaScriptInterfaceListener;
import com.evvivo.architect.ArchitectStartupConfiguration;
import com.evvivo.architect.ArchitectView;
import com.evvivo.common.camera.CameraSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvvivoActivity extends Activity {

    private SiteInfo currentSite;
    private ArchitectView architectView;
    private View shutterView;
    private final String TAG = "EvvivoActivity";
    private LocationListener locationListener;
    private ArchitectView.SensorAccuracyChangeListener sensorAccuracyListener;
    private LifecycleListener locationUpdater;
    private ArchitectJavaScriptInterfaceListener jsInterfaceListener;
    private ArchitectView.ArchitectWorldLoadedListener worldLoadedListener;
    /**
     * Computed once when the class loads, so every capture in the process goes to the same public
     * DCIM folder.
     */
    private static final String dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    private static final String cameraDirectory = dcimDirectory + "/Camera";
    private Handler handler;
    private MediaActionSound shutterSound;
    /**
     * Set on each saved capture and read by the shareLastCapture message; stays null until the
     * first capture succeeds.
     */
    private File lastCaptureFile;
    /**
     * Holds only the most recent capture request; the capture callback reads it, so a newer button
     * press replaces the callback and thumbnail settings of one still in flight.
     */
    private CaptureRequest captureRequest;
    /**
     * Set true on every effective resume; cleared only before the share chooser opens, so leaving
     * for the chooser is the one pause that keeps this screen alive.
     */
    private boolean finishOnPause;
    private SharedPreferences preferences;
    /**
     * True from a permission request in onCreate until the next onPause, during which resume and
     * pause handling are skipped.
     */
    private boolean permissionPending;
    private Location lastLocation;
    /**
     * Maps the 1-based ids given to spots in onPostCreate back to their Place; stays null when no
     * spot list was passed.
     */
    private HashMap<Integer, Place> spotsById;
    private OrientationTracker orientationTracker;
    /**
     * Orientation state recorded when a capture is requested, later used to choose the rotation of
     * the saved bitmap.
     */
    private int captureOrientation;
    private boolean geoEnabled;
    private boolean use2dFeatures;
    private AppCommon appCommon = AppCommon.getInstance();
    private ImageView[] imageViews = new ImageView[4];
   
    /**
     * The order here is the order in which missing permissions are requested and their rationale
     * toasts shown.
     */
    private static final List<String> REQUIRED_PERMISSIONS = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    // ArchitectJavaScriptInterfaceListener for JS to Java interaction
    public ArchitectJavaScriptInterfaceListener createJsInterfaceListener() {
        // One message may carry several keys; they are handled in this order: button,
        // markerselected, setContext, getContext, then shareLastCapture.
        return new ArchitectJavaScriptInterfaceListener() {

            @Override
            public void onJSONObjectReceived(JSONObject jsonObject) {
                // button press example: jsonObject = JSON.stringify({button: {action: 'captureScreen'}}
                JSONObject button = JsonOptReader.optJSONObject(jsonObject, "button");
                if (button != null) {
                    String action = JsonOptReader.optString(button, "action");
                    // Only captureScreen is acted on; any other button action is ignored.
                    if (action.equals("captureScreen")) {
                        captureRequest = new CaptureRequest(button);
                        captureRequest.requestCapture();
                    }
                }

                // marker selected example: jsonObject = JSON.stringify({markerselected: {id: 'id'}}
                JSONObject markerSelected = JsonOptReader.optJSONObject(jsonObject, "markerselected");
                if (markerSelected != null) {
                    MarkerSelection selected = new MarkerSelection(markerSelected);
                    selected.handleMarkerSelected();
                }

                // poi reload example: jsonObject = JSON.stringify({reloadPoiData: {}}
                JsonOptReader.optJSONObject(jsonObject, "reloadPoiData");

                JsonOptReader.optJSONObject(jsonObject, "debug");

                // store a value in the shared preferences
                // jsonObject = JSON.stringify({setContext: {key: 'location1', value: 'Museum Island'}}
                JSONObject setContext = JsonOptReader.optJSONObject(jsonObject, "setContext");
                if (setContext != null) {
                    String key = JsonOptReader.optString(setContext, "key");
                    String value = JsonOptReader.optString(setContext, "value");
                    SharedPreferences.Editor editor = preferences.edit();
                    // Keys are namespaced by the current site label, so the same key read under
                    // another site does not see this value.
                    editor.putString(preferenceKey(key), value);
                    editor.commit();
                }

                // read from the shared preferences
                // jsonObject = JSON.stringify({getContext: {key: 'location1', callback: 'onLocationName'}}
                JSONObject getContext = JsonOptReader.optJSONObject(jsonObject, "getContext");
                if (getContext != null) {
                    String key = JsonOptReader.optString(getContext, "key");
                    // A missing key gives null, which the format below passes to the callback as
                    // the text 'null'.
                    String value = preferences.getString(preferenceKey(key), null);
                    String callBackName = JsonOptReader.optString(getContext, "callback");
                    // Example: key location1 with callback onLocationName stored as Museum Island
                    // produces javascript:onLocationName('Museum Island'); the value is inserted
                    // without escaping.
                    String js = String.format("javascript:%s('%s');", callBackName, value);
                    architectView.callJavascript(js);
                }

                // jsonObject = JSON.stringify({shareLastCapture: {}}
                JSONObject shareLastCapture = JsonOptReader.optJSONObject(jsonObject, "shareLastCapture");
                if (shareLastCapture != null) {
                    // Without a saved capture there is nothing to share, so the message is dropped
                    // silently.
                    if (lastCaptureFile == null) {
                        return;
                    }
                    // Cleared so that the pause caused by the chooser does not finish this
                    // activity.
                    finishOnPause = false;
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("image/jpeg");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                    share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Uri uri;
                    // From API 24 on, a file URI cannot be handed to another app, so a content URI
                    // from the app's FileProvider, whose authority is the package name plus
                    // .provider, is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(
                                EvvivoActivity.this,
                                getPackageName() + ".provider",
                                lastCaptureFile);
                    } else {
                        uri = Uri.fromFile(lastCaptureFile);
                    }
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, "Share photos."));
                }
            }
        };
    }

    /**
     * onPostCreate treats 50000 as the view's default and calls setCullingDistance only when a
     * subclass returns a different value.
     */
    public float getCullingDistance() {
        return 50000;
    }

    public LifecycleListener createLocationUpdater(LocationListener locationListener) {
        return new LocationUpdater(this, locationListener);
    }

    public ArchitectView.SensorAccuracyChangeListener createSensorAccuracyListener() {
         return new ArchitectView.SensorAccuracyChangeListener() {

            @Override
            public void onCompassAccuracyChanged(int accuracy) {
                // Warns only while accuracy is below medium, the activity is not finishing and
                // more than 5000 ms have passed since the last warning; the timestamp starts at
                // construction, so no warning appears in the first 5 seconds.
                if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && !EvvivoActivity.this.isFinishing() && System.currentTimeMillis() - lastCompassWarningTime > 5 * 1000) {
                    Toast.makeText(EvvivoActivity.this, "Please re-calibrate compass by waving your device in a figure 8 motion.", Toast.LENGTH_LONG).show();
                    lastCompassWarningTime = System.currentTimeMillis();
                }
            }
        };
    }
    /**
     * Starts at construction time so the 5-second throttle above also covers the first moments
     * after launch.
     */
    private long lastCompassWarningTime = System.currentTimeMillis();

    public ArchitectView.ArchitectWorldLoadedListener createWorldLoadedListener() {
        return new ArchitectView.ArchitectWorldLoadedListener() {
            @Override
            public void worldWasLoaded(String url) {
                Log.i(TAG, "worldWasLoaded: url: " + url);
            }

            @Override
            public void worldLoadFailed(int errorCode, String description, String failingUrl) {
                Log.e(TAG, "worldLoadFailed: url: " + failingUrl + " " + description);
            }
        };
    }

    public void onButtonClick(View view) {
        finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 1 must match the check in onRequestPermissionsResult.
        final String[] requiredPermissions = getMissingPermissions();
        if (requiredPermissions.length > 0) {
            // Makes onResume skip its work and the next onPause only clear this flag, so the pause
            // caused by the permission request neither starts the view nor finishes the activity.
            permissionPending = true;
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_evvivo);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        currentSite = SiteManager.getInstance().getCurrentSite();

        handler = new Handler();
        shutterSound = new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // The extras must be present; the world path and optional spot list are both read from
        // them here and again in onPostCreate.
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("ARCHITECT_WORLD_PATH");

        // When no path is given both flags stay false and the features value below is 0.
        geoEnabled = false;
        use2dFeatures = false;
        if (path != null) {
            List<Place> spots = extras.getParcelableArrayList("SPOT_INFO_LIST");
            if (spots != null) {
                // A spot list forces both geo and 2D on, whatever the path's query says.
                geoEnabled = use2dFeatures = true;
            } else {
                Uri uri = Uri.parse(path);
                String geo = uri.getQueryParameter("geo");
                String _2d = uri.getQueryParameter("2d");
                if (geo != null && geo.equals("1")) geoEnabled = true;
                if (_2d != null && _2d.equals("1")) use2dFeatures = true;
                // With neither geo=1 nor 2d=1 in the path, 2D is chosen, so a given path always
                // yields a non-zero feature set.
                if (!geoEnabled && !use2dFeatures) use2dFeatures = true;
            }
        }

        // set up Architect View
        architectView = (ArchitectView) this.findViewById(R.id.architect_view);
        shutterView = this.findViewById(R.id.shutter_view);
        final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
        config.setLicenseKey(getString(R.string.evvivoSDKLicenseKey));
        // feature bits: 1 = geo, 2 = 2D
        config.setFeatures((geoEnabled ? 1 : 0) |
                (use2dFeatures ? 2 : 0));
        config.setCameraPosition(CameraSettings.CameraPosition.DEFAULT);
        config.setCameraResolution(CameraSettings.CameraResolution.AUTO);
        config.setCameraFocusMode(CameraSettings.CameraFocusMode.CONTINUOUS);

        try {
            architectView.onCreate(config);
        } catch (RuntimeException rex) {
            // A failed start leaves the field null; every later use checks for null, so the
            // activity stays open without AR.
            architectView = null;
            Toast.makeText(getApplicationContext(), "can't create Architect View", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Exception in ArchitectView.onCreate()", rex);
        }

        worldLoadedListener = createWorldLoadedListener();
        if (worldLoadedListener != null && architectView != null) {
            architectView.registerWorldLoadedListener(worldLoadedListener);
        }

        sensorAccuracyListener = createSensorAccuracyListener();

        jsInterfaceListener = createJsInterfaceListener();
        if (jsInterfaceListener != null && architectView != null) {
            architectView.addArchitectJavaScriptInterfaceListener(jsInterfaceListener);
        }

        if (geoEnabled) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        lastLocation = location;
                        if (architectView != null) {
                            // Altitude is passed only with a fix tighter than 7 m; for example a
                            // 12 m fix with altitude is sent as latitude and longitude with
                            // accuracy 12.
                            if (location.hasAltitude() && location.hasAccuracy() && location.getAccuracy() < 7) {
                                architectView.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
                            } else {
                                // A fix without accuracy is reported as 1000 so the view treats it
                                // as coarse.
                                architectView.setLocation(location.getLatitude(), location.getLongitude(), location.hasAccuracy() ? location.getAccuracy() : 1000);
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            // Only geo worlds get a location updater; onResume and onPause skip it when null.
            locationUpdater = createLocationUpdater(locationListener);
        } else {
            locationListener = null;
            locationUpdater = null;
        }

        // Started here, stopped in onPause; its state is read for touches and captures.
        orientationTracker = new OrientationTracker(getApplicationContext());
        orientationTracker.start();
    }

    /**
     * Collect the permissions that are not yet granted
     *
     * @return the array of permissions that need to be requested
     */
    private String[] getMissingPermissions() {
        final List<String> missingPermissions = new ArrayList<>();
        for (final String permission : REQUIRED_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            // Any result other than granted, including denied, counts as missing.
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        // An empty array means all required permissions are held, and onCreate then requests
        // nothing.
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the request made in onCreate is handled here; other codes go to the default
        // handling.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Re-checks the grants instead of reading grantResults, so only permissions still missing
        // get a rationale.
        final String[] failed = getMissingPermissions();
        showPermissionRationale(failed, 0);
    }

    /**
     * Show a rationale Toast for the given permission and proceed with the next one
     *
     * @param permissions array of permissions to collect the rationales from
     * @param position    current position in the array, used for recursion
     */
    private void showPermissionRationale(final String[] permissions, final int position) {
        // Ends the chain; an empty array shows nothing. Example: location and storage missing show
        // the location toast, then the storage toast, then stop at position 2.
        if (permissions.length == position) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        // A permission not in these three branches gets a toast with empty text, which still
        // advances the chain.
        if (permissions[position].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            sb.append(getString(R.string.permission_excuse_location));
        } else if (permissions[position].equals(Manifest.permission.CAMERA)) {
            sb.append(getString(R.string.permission_excuse_camera));
        } else if (permissions[position].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            sb.append(getString(R.string.permission_excuse_storage));
        }
        final Toast toast = Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG);
        // A text toast has no view from API 30 on (on the Robolectric host also with targetSdk 29);
        // its hidden callback chains instead.
        if (toast.getView() == null) {
            toast.addCallback(new Toast.Callback() {
                @Override
                public void onToastHidden() {
                    showPermissionRationale(permissions, position + 1);
                }
            });
        } else {
            // Wraps the toast's view in a frame whose detach, when the toast leaves the window,
            // shows the next rationale, so toasts appear one after another instead of overlapping.
            new FrameLayout(this) {
                {
                    addView(toast.getView());
                    toast.setView(this);
                }

                @Override
                public void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    showPermissionRationale(permissions, position + 1);
                }
            };
        }
        toast.show();
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without a working view there is no world to load, so neither the path nor the spot list
        // is used.
        if (architectView == null) {
            return;
        }
        architectView.onPostCreate();
        Bundle extras = getIntent().getExtras();
        try {
            String path = extras.getString("ARCHITECT_WORLD_PATH");
            architectView.load(path);
            // Runs after load so the JavaScript probe it sends reaches the loaded world.
            injectJsInterface();
            if (getCullingDistance() != 50000)
                architectView.setCullingDistance(getCullingDistance());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each spot gets a string id counting from 1 in list order; openSpotIfKnown parses these
        // ids back to find the Place.
        List<Place> spots = extras.getParcelableArrayList("SPOT_INFO_LIST");
        if (spots != null) {
            spotsById = new HashMap<Integer, Place>();
            JSONArray jsonSpots = new JSONArray();
            int counter = 1;
            for (Place spot : spots) {
                HashMap<String, String> poi = new HashMap<String, String>();
                poi.put("id", String.valueOf(counter));
                poi.put("name", spot.getTitle());
                poi.put("description", spot.getSummary());
                poi.put("latitude", String.valueOf(spot.getLatitude()));
                poi.put("longitude", String.valueOf(spot.getLongitude()));
                // Every POI gets the same fixed altitude value, since Place supplies only latitude
                // and longitude here.
                poi.put("altitude", String.valueOf(-32768.0F));
                jsonSpots.put(new JSONObject(poi));
                spotsById.put(counter, spot);
                counter++;
            }
            // call poi data as json
            String jsSpotString = jsonSpots.toString();
            // The JSON array text is passed as a bare argument, so JavaScript receives it as an
            // array literal rather than a string.
            callJsFunction("World.loadPoisFromJsonData", new String[]{jsSpotString});
        }
    }

    /**
     * Parameters are joined with ", " and inserted as raw JavaScript; for example ["a", "b"] on fn
     * gives fn( a, b );. Nothing is sent when the view failed to start.
     */
    private void callJsFunction(String functionName, String[] params) {
        StringBuilder paramString = new StringBuilder("");
        for (int x = 0; x < params.length; x++) {
            paramString.append(params[x]);
            if (x < params.length - 1) {
                paramString.append(", ");
            }
        }

        if (architectView != null) {
            String jsToEvaluate = functionName + "( " + paramString.toString() + " );";
            architectView.callJavascript(jsToEvaluate);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While a permission request is open, nothing is resumed; the next resume after the pause
        // does the full work.
        if (permissionPending) return;

        appCommon.onPageResume(this, TAG);

        // Re-armed on every effective resume, so any later pause except the share chooser finishes
        // the activity.
        finishOnPause = true;
        if (architectView != null) {
            architectView.onResume();
            if (sensorAccuracyListener != null) {
                // Registered here and unregistered in onPause so compass warnings appear only
                // while the screen is in front.
                architectView.registerSensorAccuracyChangeListener(sensorAccuracyListener);
            }
        }

        if (locationUpdater != null) {
            locationUpdater.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        appCommon.onPageStart(this, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (permissionPending) {
            // The first pause after a permission request is consumed here, leaving the view,
            // location and orientation running.
            permissionPending = false;
            return;
        }

        appCommon.onPagePause(this, TAG);

        if (architectView != null) {
            architectView.onPause();
            if (sensorAccuracyListener != null) {
                architectView.unregisterSensorAccuracyChangeListener(sensorAccuracyListener);
            }

        }
        if (locationUpdater != null) {
            locationUpdater.onPause();
        }
        // Stopped on every effective pause and started only in onCreate.
        if (orientationTracker != null) {
            orientationTracker.stop();
        }
        if (finishOnPause) finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appCommon.onPageStop(this, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound was loaded in onCreate, so it is released unconditionally.
        shutterSound.release();
        if (architectView != null) {
            // Cache is cleared before the view is destroyed, since the view may not be used after
            // onDestroy.
            architectView.clearCache();
            architectView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (architectView != null) {
            architectView.onLowMemory();
        }
    }

    /**
     * Fetches the view's private field named b as its WebView, adds the JSInterface bridge and
     * asks whether World.touchPanorama is a function. Any failure here is swallowed, so the touch
     * layer simply never appears.
     */
    private void injectJsInterface() {
        try {
            WebView webView = (WebView) UrlUtils.getPrivateField(architectView, "b");
            webView.addJavascriptInterface(new MyWebJSInterface(), "JSInterface");
            architectView.callJavascript("javascript:JSInterface.onJSResult(typeof World.touchPanorama);");
        } catch (Exception ignored) {
        }
    }

    /**
     * Its method is invoked by the WebView on a background thread, so UI changes are posted
     * through the handler.
     */
    private final class MyWebJSInterface {
        @JavascriptInterface
        public void onJSResult(final String value) {
            // Only when the world defines touchPanorama is the touch overlay shown and wired to
            // touchListener.
            if (value.equals("function")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = findViewById(R.id.touch_panorama_view);
                        view.setVisibility(View.VISIBLE);
                        view.setOnTouchListener(touchListener);
                    }
                });
            }
        }
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down maps to 1 and move to 2; other actions return false so they are not consumed.
            int touchType = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchType = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchType = 2;
                    break;
                default:
                    return false;
            }
            int orientation = orientationTracker.getOrientationState();
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Coordinates are truncated to ints; for example a move at 120.7, 45.2 gives
            // World.touchPanorama(2,o,120,45) where o is the tracker's current state.
            String js = String.format("World.touchPanorama(%d,%d,%d,%d);", touchType, orientation, x, y);
            architectView.callJavascript(js);
            return true;
        }
    };

    private class CaptureRequest {

        /**
         * 0 selects capture option 0 in requestCapture; any other value selects option 1.
         */
        private int webviewId;
        /**
         * 0 or 1 keeps full size, below 1 scales by that factor, above 1 center-crops to that many
         * pixels; defaults to -1 when params are absent.
         */
        private double thumbnailScale;
        /**
         * When null, nothing is sent back to JavaScript, although the capture is still saved.
         */
        private String callbackName;

        /**
         * Without a params object the request keeps defaults and has no callback.
         */
        public CaptureRequest(JSONObject button) {
            JSONObject params = JsonOptReader.optJSONObject(button, "params");
            if (params != null) {
                webviewId = JsonOptReader.optInt(params, "webview");
                thumbnailScale = JsonOptReader.optDouble(params, "thumbnail");
                callbackName = JsonOptReader.optString(params, "callback");
            } else {
                webviewId = 0;
                thumbnailScale = -1.0d;
                callbackName = null;
            }
        }

        public void sendCaptureToJs(Bitmap bitmap) {
            if (callbackName == null) {
                return;
            }
            // The bitmap passed here has already been rotated for orientation by the capture
            // callback.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // no thumbnail scaling
            if (thumbnailScale == 0 || thumbnailScale == 1.0) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            } else {
                Bitmap resizedBitmap = null;
                if (thumbnailScale < 1.0) {
                    resizedBitmap = UrlUtils.scaleBitmap(bitmap, thumbnailScale);
                } else if (thumbnailScale > 1.0) {
                    // The scale is truncated to an int size; for example 200.9 crops to 200.
                    resizedBitmap = UrlUtils.centerCropBitmap(bitmap, (int) thumbnailScale);
                } else {
                    // Reached only by a value that is not less than, greater than or equal to 1,
                    // so no callback is sent.
                    return;
                }
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                // The resized copy is recycled here; the original stays with the caller.
                resizedBitmap.recycle();
            }

            String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
            // The callback is called only if the world defines a function by that name, with the
            // JPEG as a base64 data URL.
            String js = String.format("javascript:if (typeof %s === 'function') { %s('data:image/jpeg;base64,%s'); }", callbackName, callbackName, encoded);
            architectView.callJavascript(js);
        }

        public void requestCapture() {
            // Orientation is read at request time, before the asynchronous capture returns, so the
            // rotation matches the pose when the button was pressed.
            captureOrientation = orientationTracker.getOrientationState();
            int captureOption = webviewId == 0 ? 0 : 1;
            architectView.captureScreen(captureOption, captureScreenCallback);
        }
    }

    private final ArchitectView.CaptureScreenCallback captureScreenCallback = new ArchitectView.CaptureScreenCallback() {
        private void saveCapturedBitmap(Bitmap bitmap) {
            float rotate = 0;
            // States 1, 2 and 3 rotate by 180, -90 and 90 degrees; any other state saves the
            // bitmap as captured.
            switch (captureOrientation) {
                case 1:
                    rotate = 180;
                    break;
                case 2:
                    rotate = -90;
                    break;
                case 3:
                    rotate = 90;
                    break;
            }
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // Replaces the bitmap with a rotated copy, so the saved file and the JavaScript
                // thumbnail share the same orientation.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            File cameraDir = new File(cameraDirectory);
            if (!cameraDir.exists()) {
                // Only the last directory is created; mkdir does not create missing parents.
                cameraDir.mkdir();
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dateString = simpleDateFormat.format(new Date());
            // Named IMG_ plus the date and time to the second, for example
            // IMG_yyyyMMdd_HHmmss.jpg.
            lastCaptureFile = new File(cameraDirectory + "/IMG_" + dateString + ".jpg");
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
            // Shows the shutter overlay for 500 ms as capture feedback, before the file write
            // starts.
            shutterView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shutterView.setVisibility(View.GONE);
                }
            }, 500);
            try {
                FileOutputStream outputStream = new FileOutputStream(lastCaptureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
                outputStream.close();

                Uri uri = Uri.fromFile(lastCaptureFile);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                // Asks the media scanner to index the new file so it appears in galleries.
                sendBroadcast(scanFileIntent);

                // Runs only after the file write succeeds; a failure skips the callback and shows
                // the error as a toast.
                captureRequest.sendCaptureToJs(bitmap);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EvvivoActivity.this, "Unexpected error, " + e, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onScreenCaptured(final Bitmap bitmap) {
            // The callback may arrive off the main thread; the handler was created in onCreate on
            // the main looper, so posting moves the save and UI work there.
            if (Thread.currentThread().equals(getMainLooper().getThread())) {
                saveCapturedBitmap(bitmap);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveCapturedBitmap(bitmap);
                    }
                });
            }
        }
    };

    /**
     * Example: site label demo with key location1 gives KokosilWebView_demo_location1.
     */
    private String preferenceKey(String key) {
        return String.format("KokosilWebView_%s_%s", currentSite.getSiteLabel(), key);
    }

    private class MarkerSelection {

        private String url;
        private String markerId;
        private String src;
        private String type;
        private String ucode;

        /**
         * Each field is optional; missing keys leave the matching field as whatever optString
         * returns for them.
         */
        public MarkerSelection(JSONObject markerSelected) {
            this.markerId = JsonOptReader.optString(markerSelected, "id");
            this.src = JsonOptReader.optString(markerSelected, "src");
            this.url = JsonOptReader.optString(markerSelected, "url");
            this.ucode = JsonOptReader.optString(markerSelected, "ucode");
            this.type = JsonOptReader.optString(markerSelected, "type");
        }

        private boolean openSpotIfKnown(MarkerSelection selection) {
            boolean known = true;
            // Only numeric ids of a given spot list are spots; others fall through to the link
            if (selection.markerId != null && spotsById != null && selection.markerId.matches("\\d{1,9}")) {
                int spotIndex = Integer.parseInt(selection.markerId);
                Place spot = spotsById.get(spotIndex);
                // An unknown id or a spot without a ucode counts as not known, so the selection
                // goes on to openLinkOrPanorama.
                if (spot == null || spot.getUcode() == null) {
                    known = false;
                } else {
                    Intent spotInfo = new Intent(EvvivoActivity.this, com.torrira.ucdroid.ucapp.ui.spot.SpotActivity.class);
                    spotInfo.putExtra("SPOT_INFO", spot);
                    spotInfo.putExtra("SPOTS_RENEW", false);
                    startActivity(spotInfo);
                }
            } else {
                known = false;
            }
            return known;
        }

        private boolean openLinkOrPanorama(MarkerSelection selection) {
            boolean known = true;
            // Only a missing source or panorama is handled; any other source returns false without
            // opening anything.
            if (selection.src == null || selection.src.equals("panorama")) {
                Intent intent;
                // With a url present it always wins; otherwise the ucode must parse and type must
                // be spot or content.
                if (selection.url == null) {
                    try {
                        // Built only to validate the ucode; an invalid one throws and the
                        // selection is rejected.
                        new UCode(selection.ucode);
                    } catch (UCodeException e) {return false;}
                    if (selection.type == null) return false;
                    if (selection.type.equals("spot")) {
                        intent = new Intent(EvvivoActivity.this, com.torrira.ucdroid.ucapp.ui.spot.SpotActivity.class);
                        // Builds the place URL from the site label, language and ucode, which
                        // SpotActivity receives as its data.
                        String spotUrl = String.format(ApiUris.placeUrlFormat, currentSite.getSiteLabel(), currentSite.getLang(), selection.ucode);
                        intent.setData(Uri.parse(spotUrl));
                    } else if (selection.type.equals("content")) {
                        intent = new Intent(EvvivoActivity.this, com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity.class);
                        intent.putExtra("CONTENT_UCODE", selection.ucode);
                    } else {
                        return false;
                    }
                }
                else { // open the url in the browser activity
                    intent = new Intent(EvvivoActivity.this, com.torrira.ucdroid.ucapp.ui.others.BrowserActivity.class);
                    intent.setData(Uri.parse(selection.url));
                }
                // Opening any target pauses this activity, and since finishOnPause is still set,
                // the AR screen finishes.
                startActivity(intent);
            }
            else {
                known = false;
            }
            return known;
        }

        public boolean handleMarkerSelected() {
            // Spot lookup is tried first, so a numeric id that matches a spot wins over url, ucode
            // and type.
            if (openSpotIfKnown(this)) return true;
            if (openLinkOrPanorama(this)) return true;
            return false;
        }
    }
}
