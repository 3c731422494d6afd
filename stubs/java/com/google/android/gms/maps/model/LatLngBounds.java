// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services maps): a latitude/longitude
// rectangle that may cross the 180th meridian, with its Builder that grows to include points.
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, this one is not Parcelable, so it cannot be put into a Bundle or an
 * Intent.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * The real class also offers including(LatLng) and a static builder(); this stub has neither.
	 */
	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		// A box that crosses the 180th meridian has its east edge "behind" the west edge.
		if (east < west) east += 360.0;
		return new LatLng(lat, (west + east) / 2.0);
	}

	private static boolean containsLongitude(double west, double east, double lng) {
		if (west <= east) return west <= lng && lng <= east;
		return west <= lng || lng <= east;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LatLngBounds)) return false;
		LatLngBounds other = (LatLngBounds) o;
		return southwest.equals(other.southwest) && northeast.equals(other.northeast);
	}

	@Override
	public int hashCode() {
		return 31 * southwest.hashCode() + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder() {
		}

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(west, east, lng)) {
				// Grow towards the side that needs the smaller extension.
				double growWest = ((west - lng) % 360.0 + 360.0) % 360.0;
				double growEast = ((lng - east) % 360.0 + 360.0) % 360.0;
				if (growWest < growEast) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
