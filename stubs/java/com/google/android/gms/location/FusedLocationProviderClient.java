// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location, which
// needs Google Play services on a device): location updates handed on to Android's LocationManager, each fix
// delivered to the LocationCallback as a LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
	private final Context context;
	private final Map<LocationCallback, android.location.LocationListener> registrations =
			new HashMap<LocationCallback, android.location.LocationListener>();

	FusedLocationProviderClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** A null looper means the calling thread's looper, or the main thread when the caller has none. */
	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		android.location.LocationListener relay = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
			}
		};
		try {
			synchronized (registrations) {
				android.location.LocationListener old = registrations.remove(callback);
				if (old != null) LocationManagerRelay.remove(context, old);
				LocationManagerRelay.request(context, request, relay, looper);
				registrations.put(callback, relay);
			}
		} catch (RuntimeException e) {
			return Tasks.forException(e);
		}
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		synchronized (registrations) {
			android.location.LocationListener relay = registrations.remove(callback);
			if (relay != null) LocationManagerRelay.remove(context, relay);
		}
		return Tasks.forResult(null);
	}
}
