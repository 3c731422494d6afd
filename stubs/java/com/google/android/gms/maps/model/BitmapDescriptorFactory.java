// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services maps): makes the
// marker images the app gives its markers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		if (image == null) throw new NullPointerException("image must not be null");
		// The real factory copies the pixels; a copy keeps the icon if the caller recycles its bitmap.
		return new BitmapDescriptor(image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, false), 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
