// Stand-in internals of the Google Play services location stand-in (no real counterpart): hands a fused location
// request on to Android's LocationManager. High accuracy listens to the GPS and network providers, other
// priorities to the network provider (or GPS where there is none); every fix goes to the given listener on the
// given looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class LocationManagerRelay {
	private LocationManagerRelay() {
	}

	/** The looper callbacks run on: the given one, else the calling thread's, else the main thread's. */
	static Looper callbackLooper(Looper looper) {
		if (looper != null) return looper;
		return Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
	}

	static void request(Context context, LocationRequest request, android.location.LocationListener listener, Looper looper) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> available = manager.getAllProviders();
		List<String> providers = new ArrayList<String>();
		if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			if (available.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
			if (available.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
		} else if (available.contains(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		} else if (available.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		for (String provider : providers) {
			manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, callbackLooper(looper));
		}
	}

	static void remove(Context context, android.location.LocationListener listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(listener);
	}
}
