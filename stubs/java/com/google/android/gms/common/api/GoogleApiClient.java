// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base, which needs Google
// Play services on a device): connects, on the main thread, when the system service behind each added Api is
// present, and reports the outcome to its callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs no Google Play services: connect() succeeds on the main looper when
 * Context.getSystemService gives non-null for every added Api's service name, and otherwise gives
 * each failed listener API_UNAVAILABLE. onConnected always gets null, and onConnectionSuspended is
 * never called, unlike the real client when its link to Google Play services drops.
 */
public class GoogleApiClient {
	private final Context context;
	private final List<Api<?>> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		this.context = builder.context;
		this.apis = new ArrayList<Api<?>>(builder.apis);
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) return;
				connecting = false;
				for (Api<?> api : apis) {
					if (context.getSystemService(api.systemService) == null) {
						ConnectionResult result = new ConnectionResult(ConnectionResult.API_UNAVAILABLE);
						for (OnConnectionFailedListener listener : failedListeners) {
							listener.onConnectionFailed(result);
						}
						return;
					}
				}
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	/** Closes the connection; what was registered through this client stops receiving updates. */
	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<Api<?>> apis = new ArrayList<Api<?>>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty()) throw new IllegalArgumentException("must call addApi() to add at least one API");
			return new GoogleApiClient(this);
		}
	}
}
