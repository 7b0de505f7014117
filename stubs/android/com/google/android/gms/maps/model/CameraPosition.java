// Stand-in for Google Maps' CameraPosition: where the map looks (the placeholder map has no zoom or tilt).
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;

	CameraPosition(LatLng target) {
		this.target = target;
	}

	public static final class Builder {
		private LatLng target;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			return this;
		}

		public Builder tilt(float tilt) {
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target);
		}
	}
}
