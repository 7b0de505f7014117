// Stand-in for Google Maps' MapView: no map tiles here, so it draws a plain placeholder with the
// markers as dots around the camera target, and a tap goes to its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(229, 227, 223));
		setWillNotDraw(false);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.click();
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (map.camera == null || map.camera.target == null) return;
		LatLng c = map.camera.target;
		// pixels per degree at this zoom (256 px tiles)
		double scale = 256 * Math.pow(2, map.camera.zoom) / 360;
		float r = 8 * getResources().getDisplayMetrics().density;
		paint.setColor(Color.rgb(219, 68, 55));
		for (Marker marker : map.markers) {
			LatLng p = marker.getPosition();
			if (p == null) continue;
			float x = (float) (getWidth() / 2 + (p.longitude - c.longitude) * scale);
			float y = (float) (getHeight() / 2 - (p.latitude - c.latitude) * scale);
			canvas.drawCircle(x, y, r, paint);
		}
	}
}
