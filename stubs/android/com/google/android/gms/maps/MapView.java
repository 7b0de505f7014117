// Stand-in for Google Maps' MapView: no map tiles here, so it is a plain placeholder, and a tap
// goes to its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(229, 227, 223));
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

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public GoogleMap getMap() {
		return map;
	}
}
