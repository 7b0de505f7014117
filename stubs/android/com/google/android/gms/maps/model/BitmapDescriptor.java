// Stand-in for Google Maps' BitmapDescriptor: a marker icon, which the placeholder map does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
