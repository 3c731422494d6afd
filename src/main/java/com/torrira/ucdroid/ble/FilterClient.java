/*
 * Ties a beacon location cache, a filter engine and a BLE scanner into one client, and relays the
 * engine's level changes to registered DataListeners on this client's Handler. start() must
 * succeed first, since pause(), resume() and stop() do nothing until it has. When asked to, an
 * AsyncTask fetches a per-device number over HTTP and hands it to the engine as its smoothing
 * value.
 */
package com.torrira.ucdroid.ble;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.signal.NoiseLevelMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterClient {
	public interface DataListener {
		void onData(byte[] tagData, int oldLevel, int newLevel);
	}
	
	protected FilterEngine engine = null;
	protected BeaconLocationCache store = null;
	protected BleBeaconScanner scanner = null;
	protected boolean started = false;
	protected boolean paused = false;
	/**
	 * Created on the constructing thread, so that thread needs a Looper, and every DataListener
	 * callback runs there.
	 */
	protected Handler handler = new Handler();
	protected final Set<DataListener> listeners = new HashSet<DataListener>();
	
	/**
	 * Five zeros, handed to the engine as its threshold array when start() runs.
	 */
	protected double[] values = new double[5];
	
	public FilterClient(Context context, String endpoint) {
		this(context, endpoint, false);
	}
	
	public FilterClient(Context context, String endpoint, boolean autoUpdateValues) {
		store = new BeaconLocationCache(context, endpoint);
		// engineListener and rawListener are instance field initializers, so they are already
		// assigned when this line runs even though they are declared further down.
		engine = new FilterEngine(store, engineListener, rawListener);
		scanner = new BleBeaconScanner(engine, context);
		for (int i = 0; i < 5; ++i) {
			values[i] = 0.0;
		}
		
		// Cheating: force to load AsyncTask classes in the UI thread.
		(new Handler(context.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.os.AsyncTask");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		if (autoUpdateValues) {
			fetchDeviceValue(context);
		}
	}
	
	/**
	 * Returns the number from the first "key : value" line not starting with "#" whose key equals
	 * Build.DEVICE, or null if no line matches or an IOException comes first.
	 */
	private Double parseDeviceValue(InputStreamReader in) {
		BufferedReader reader = new BufferedReader(in);
		Double value = null;
		try {
			String line;
			boolean found = false;
			// Both groups are greedy, so "a : b : 2" gives the key "a : b" and the value "2".
			Pattern pattern = Pattern.compile("(.+) : (.+)");
			while (!found && (null != (line = reader.readLine()))) {
				if (line.trim().startsWith("#")) {
					continue;
				}
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					String key = matcher.group(1);
					if (key.equals(Build.DEVICE)) {
						value = Double.parseDouble(matcher.group(2));
						found = true;
					}
				}
			}
		} catch (IOException e) {
			// Keep whatever was parsed so far.
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// Ignored.
			}
		}
		return value;
	}
	
	/**
	 * Returns null for tags the cache cannot resolve or that have no position; otherwise it pairs
	 * longitude, latitude and floor with the first threshold.
	 */
	public BeaconSample lookup(byte[] tagData) {
		NoiseLevelMonitor result = store.resolveTag(tagData);
		if (null == result || !result.hasPosition()) {
			return null;
		}

		return new BeaconSample(
				result.getLongitude(),
				result.getLatitude(),
				result.getFloor(),
				result.getThresholds()[0]);
	}
	
	protected void fetchDeviceValue(Context context) {
		try {
			URL url = new URL(ApiUris.bleDeviceListUri().toString());
			FetchTask fetchTask = new FetchTask(url);
			if (Build.VERSION.SDK_INT >= 11) {
				fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				fetchTask.execute();
			}
		} catch (MalformedURLException e) {}
	}
	
	protected FilterEngine.InputListener rawListener = new FilterEngine.InputListener() {
		@Override
		public void onInput(byte[] tagData, int rssi, int txPower) {}
	};

	/**
	 * The engine calls this from its timer thread, and posting moves the listener callbacks onto
	 * the handler's thread.
	 */
	protected FilterEngine.OutputListener engineListener = new FilterEngine.OutputListener() {
		@Override
		public void onOutput(final byte[] tagData, final int oldLevel, final int newLevel) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (DataListener listener : FilterClient.this.listeners) {
						listener.onData(tagData, oldLevel, newLevel);
					}
				}
			});
		}
	};
	
	protected void applyDeviceValue(double value) {
		engine.setSmoothing(value);
	}
	
	private class FetchTask extends AsyncTask<Void, Void, Double> {
		private URL url;
		
		public FetchTask(URL url) {
			this.url = url;
		}

		@Override
		protected Double doInBackground(Void... args) {
			Double value = null;
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.setInstanceFollowRedirects(true);
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					value = parseDeviceValue(new InputStreamReader(in, "UTF-8"));
				}
				conn.disconnect();
			} catch (IOException e) {
				Log.i("Test", "failed2:", e);
				e.printStackTrace();
			}
			return value;
		}
		
		@Override
		protected void onPostExecute(Double result) {
			// Runs on the main thread after the fetch; a null result from a non-200 response, an
			// IOException or a missing device line still applies 0.0.
			double value = 0.0;
			if (null != result) {
				value = result.doubleValue();
			}
			applyDeviceValue(value);
		}
	}
	
	public void removeListener(DataListener listener) {
		listeners.remove(listener);
	}
	
	public void addListener(DataListener listener) {
		listeners.add(listener);
	}

	/**
	 * Stops scanning before the decay timer, and does nothing unless the client is started and not
	 * already paused.
	 */
	public void pause() {
		if (!started || paused) {
			return;
		}
		
		scanner.stopScan();
		engine.stopTimer();
		paused = true;
	}

	public void resume() {
		if (!started || !paused) {
			return;
		}
		
		engine.startTimer();
		scanner.startScan();
		paused = false;
	}
	
	/**
	 * Fails if the client is already started or the scanner cannot initialize; in that case the
	 * engine, which is already running, is stopped again so that no timer or thread is left
	 * behind.
	 */
	public boolean start() {
		if (started) {
			return false;
		}
		
		engine.start(values);
		if (!scanner.initialize()) {
			engine.stop();
			return false;
		}
		
		started = true;
		paused = false;
		return true;
	}
	
	/**
	 * Releases the scanner, stops the engine and clears both flags, so start() can be called
	 * again.
	 */
	public void stop() {
		if (!started) {
			return;
		}
		scanner.release();
		engine.stop();
		started = false;
		paused = false;
	}
}
