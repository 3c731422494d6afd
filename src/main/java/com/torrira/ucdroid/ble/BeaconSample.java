package com.torrira.ucdroid.ble;

/**
 * A beacon's stored position (longitude, latitude, floor) and its first distance threshold.
 */
public class BeaconSample {
	private final double longitude;
	private final double latitude;
	private final double altitude;
	private final double range;

	public BeaconSample(double longitude, double latitude, double altitude, double range) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.range = range;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
