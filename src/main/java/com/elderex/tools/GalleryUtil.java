package com.elderex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

public class GalleryUtil {
	/** File path behind a file:// uri (the app's photos are all files). */
	public static String getPath(Context context, Uri uri) {
		return uri.getPath();
	}

	/**
	 * Clockwise degrees (0, 90, 180 or 270) the image at path must be turned to stand upright,
	 * from its EXIF orientation.
	 */
	public static int getImageOrientation(Context context, String path) throws IOException {
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			default: return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		if (orientation == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
