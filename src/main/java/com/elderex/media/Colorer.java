/*
 * Turns colour resource ids into colour ints and builds grey colour-matrix filters for drawables.
 */
package com.elderex.media;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

public class Colorer {	
	public static int c(Context c, int colorId){
		return c.getResources().getColor(colorId);
	}
	
	public static ColorFilter getBWColorFilter(float col){
		// Each of R, G and B becomes col times (R+G+B) plus 0.9, with alpha unchanged, so the
		// output is grey. With col 0.33, the pixel (100, 50, 30) becomes about 60.3 on every
		// channel.
		float[] colorMatrix =  {
				col, col, col, 0, 0.9f,
				col, col, col, 0, 0.90f,
				col, col, col, 0, 0.90f,
				0, 0, 0, 1, 0
		};
		
		return new android.graphics.ColorMatrixColorFilter(colorMatrix);
	}
	
	public static float LIGHTGREY = 0.6f;
	public static float DARKGREY = 0.33f;
	
	/**
	 * Built once at class load from DARKGREY's value at that time, so changing DARKGREY later
	 * leaves this filter as it was.
	 */
	public static ColorFilter DarkGreyFilter = new ColorMatrixColorFilter(new float[]{
			DARKGREY, DARKGREY, DARKGREY, 0, 0.9f,
			DARKGREY, DARKGREY, DARKGREY, 0, 0.90f,
			DARKGREY, DARKGREY, DARKGREY, 0, 0.90f,
			0, 0, 0, 1, 0
	});
	
	public static ColorFilter LightGreyFilter = new ColorMatrixColorFilter(new float[]{
			LIGHTGREY, LIGHTGREY, LIGHTGREY, 0, 0.9f,
			LIGHTGREY, LIGHTGREY, LIGHTGREY, 0, 0.90f,
			LIGHTGREY, LIGHTGREY, LIGHTGREY, 0, 0.90f,
			0, 0, 0, 1, 0
	});
}
