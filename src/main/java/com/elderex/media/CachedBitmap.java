package com.elderex.media;

import android.graphics.Bitmap;

/**
 * An ImageCache entry: the image and its state (1 = downloaded).
 */
public class CachedBitmap {
	private Bitmap image;
	private int state;

	public Bitmap getImage() {
		return image;
	}

	public int getState() {
		return state;
	}
}
