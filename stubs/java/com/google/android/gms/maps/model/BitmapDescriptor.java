// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): an opaque marker
// image, made by BitmapDescriptorFactory from a bitmap or from a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap;
	final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
