// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location, the
// GoogleApiClient-based fused location API): location updates for a connected client, handed on to Android's
// LocationManager. Updates stop when removed or, at the next fix, once their client has disconnected.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, where the real API is an interface. It keeps at most one Registration per listener
 * in a map guarded by its own lock and passes a null looper to the relay, so fixes come on the
 * caller's looper or else the main thread. Each call returns a PendingResult holding a success
 * status.
 */
public final class FusedLocationProviderApi {
	private final Map<LocationListener, Registration> registrations = new HashMap<LocationListener, Registration>();

	FusedLocationProviderApi() {
	}

	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		synchronized (registrations) {
			Registration old = registrations.remove(listener);
			if (old != null) LocationManagerRelay.remove(old.client.getContext(), old);
			Registration registration = new Registration(client, listener);
			registrations.put(listener, registration);
			LocationManagerRelay.request(client.getContext(), request, registration, null);
		}
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		synchronized (registrations) {
			Registration registration = registrations.remove(listener);
			if (registration != null) LocationManagerRelay.remove(client.getContext(), registration);
		}
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	private final class Registration implements android.location.LocationListener {
		final GoogleApiClient client;
		final LocationListener listener;

		Registration(GoogleApiClient client, LocationListener listener) {
			this.client = client;
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (!client.isConnected()) {
				synchronized (registrations) {
					if (registrations.get(listener) == this) registrations.remove(listener);
				}
				LocationManagerRelay.remove(client.getContext(), this);
				return;
			}
			listener.onLocationChanged(location);
		}
	}
}
