// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location): how often and how
// precisely the fused location stand-in asks Android's LocationManager for fixes.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000L;

	/** @deprecated as in the real API; kept since the app builds its requests this way. */
	@Deprecated
	public LocationRequest() {
	}

	public LocationRequest setPriority(int priority) {
		if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
				&& priority != 104 && priority != 105) {
			throw new IllegalArgumentException("invalid quality: " + priority);
		}
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		if (millis < 0) throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
		this.interval = millis;
		return this;
	}

	int getPriority() {
		return priority;
	}

	long getInterval() {
		return interval;
	}
}
