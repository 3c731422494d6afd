/*
 * Feeds fused location updates from Google Play services into a LocationSource as fixes. The
 * constructor starts an asynchronous client connection. onConnected then calls start and requests
 * high-accuracy updates every intervalMs (1000 ms), but only once fine location permission is
 * granted. The requesting flag stops updates from being requested twice; removing updates or
 * disconnecting clears it. The lifecycle overrides tie base-class transitions to the client:
 * enable disconnects, disable and finish request updates again, stop removes them, and unregister
 * tears everything down. Each new position that differs from the last one sets state 4 and is
 * passed on with floor 0 and its reported accuracy.
 */
package com.torrira.ucdroid.location.gms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.location.LocationSource;

public class GmsLocationProvider extends LocationSource
{	
	private GoogleApiClient apiClient = null;
	private int intervalMs = 1000;
	private Location lastLocation;
	/**
	 * True while an update request is registered with the client; it guards against duplicate
	 * requests.
	 */
	private boolean requesting = false;
	

    public GmsLocationProvider(Context context, SourceListener listener) {
		super(context, listener);
		
		apiClient = new GoogleApiClient.Builder(context)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(connectionCallbacks)
		.addOnConnectionFailedListener(connectionFailedListener)
		.build();
		
		// Connection is asynchronous; onConnected later runs start and requests updates.
		apiClient.connect();
	}

    
    private void disconnect() {
        // A client still connecting is disconnected too, or its onConnected comes after unregister.
        if (apiClient != null) {
            apiClient.disconnect();
            requesting = false;
        }
    }
    

    // Connects the client first if needed; once connected and permitted,
    // location updates are requested only once.
    private void startLocationUpdates() {
    	if (apiClient != null && !apiClient.isConnected())
    	{
    		// Returns right after connecting; onConnected later calls this method again and makes
    		// the request then.
    		apiClient.connect();
    		return;
    	}
    	
        // Without the permission nothing is requested and requesting stays false, so a later call
        // can try again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        if (!requesting) {
            LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(intervalMs);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationListener);
            requesting = true;
        }
    }

    
    private void stopLocationUpdates() {
        // Removing updates needs a connected client; otherwise requesting is left unchanged.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
            requesting = false;
        }
    }


	@Override
	public boolean enable() {
		if (!super.enable())
			return false;

		disconnect();
		return true;
	}
	
	
	@Override
	protected boolean start() {
		if (!super.start())
			return false;
		
		return true;
	}
	
	
	@Override
	public void unregister() {
		super.unregister();
		stopLocationUpdates();
		disconnect();
		// disconnect and stopLocationUpdates both check for null, so calling them after this does
		// nothing.
		apiClient = null;
	}
	
	
	@Override
	protected boolean stop() {
		// Updates are removed only when the state is 2 or higher, and before the base stop runs.
		if (getState() >= 2)
			stopLocationUpdates();
		
		if (!super.stop())
			return false;
		
		return true;
	}


	@Override
	public boolean disable() {
		if (!super.disable())
			return false;

		startLocationUpdates();
		return true;
	}
	
	
	@Override
	public boolean finish() {
		if (!super.finish())
			return false;

		startLocationUpdates();
		return true;
	}
	
	
	@Override
	protected void updateFix(LocationFix fix) {
		// Sets state 4 before passing the fix on; no timeout is scheduled here.
		setState(4);
		super.updateFix(fix);
	}


	private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnectionSuspended(int cause) {
			// Suspension and connection failure both lead to stop.
			stop();
		}
		
		@Override
		public void onConnected(Bundle connectionHint) {
			// Runs after every successful connect, including reconnects started by
			// startLocationUpdates or disable.
			start();
			startLocationUpdates();
		}
	};
	
	
	private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			stop();
		}
	};
	
	
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			
			// Both coordinates must match exactly to skip a repeat, so a callback that changes
			// only accuracy is not reported.
			if (lastLocation != null && lastLocation.getLongitude() == longitude &&
					lastLocation.getLatitude() == latitude)
			{
				return;
			}
			
			updateFix(new LocationFix(longitude, latitude, 0, location.getAccuracy()));
			// Saved only after a fix is reported; since lastLocation starts null, the first
			// callback is always reported.
			lastLocation = location;
		}
	};

}
