// Stand-in for Google Maps' UiSettings: the settings are kept; the placeholder map has no controls.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControlsEnabled = true;
	boolean compassEnabled = true;
	boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
