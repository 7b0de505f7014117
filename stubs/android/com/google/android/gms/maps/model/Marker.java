// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap (no info windows).
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void hideInfoWindow() {
	}
}
