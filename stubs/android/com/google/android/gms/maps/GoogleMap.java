// Stand-in for Google Maps' GoogleMap: the map service can't be had here, so it keeps its markers
// and camera, and passes taps on the placeholder MapView on to the click listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
	}

	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	CameraPosition camera;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Moves at once; the duration is ignored. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		camera = update.position;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** A tap on the placeholder: on the marker at the camera target if there is one, else on the map. */
	void click() {
		LatLng target = camera != null ? camera.target : null;
		for (Marker marker : markers) {
			LatLng p = marker.getPosition();
			if (target != null && p != null && p.latitude == target.latitude && p.longitude == target.longitude
					&& markerClickListener != null && markerClickListener.onMarkerClick(marker))
				return;
		}
		if (mapClickListener != null) mapClickListener.onMapClick(target);
	}
}
