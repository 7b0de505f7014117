package com.elderex.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Keeps the user's avatar and banner, and other users' avatars by id, as PNG files in the app's
 * private files dir.
 */
public class ImageLoader {
	private static final String USER_IMAGE = "user_image.png";
	private static final String USER_BANNER = "user_banner.png";

	/**
	 * Base64 of the compressed bitmap, already form-encoded: RestAPI appends it to the POST body
	 * as it is (preSafe).
	 */
	public static String ConverttoBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(format, 90, bytes);
		return URLEncoder.encode(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
	}

	// The flag is unused: both callers pass false.
	public static void SaveUserImage(Context context, Bitmap bitmap, boolean unused) {
		save(context, USER_IMAGE, bitmap);
	}

	public static void SaveUserBanner(Context context, Bitmap bitmap) {
		save(context, USER_BANNER, bitmap);
	}

	public static void SaveOtherUserImage(Context context, String userId, Bitmap bitmap) {
		save(context, otherUserFile(userId), bitmap);
	}

	public static void DeleteUserImage(Context context) {
		context.deleteFile(USER_IMAGE);
	}

	public static void DeleteUserBannerImage(Context context) {
		context.deleteFile(USER_BANNER);
	}

	public static Bitmap LoadUserImage(Context context) {
		return load(context, USER_IMAGE);
	}

	public static Bitmap LoadUserBanner(Context context) {
		return load(context, USER_BANNER);
	}

	public static Bitmap LoadOtherUserImage(String userId, Context context) {
		return load(context, otherUserFile(userId));
	}

	/**
	 * Scales bitmap down, keeping its aspect, so that its longer side is at most maxSize.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (w <= maxSize && h <= maxSize) return bitmap;
		float scale = (float) maxSize / Math.max(w, h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}

	private static String otherUserFile(String userId) {
		return "user_" + userId + ".png";
	}

	private static void save(Context context, String name, Bitmap bitmap) {
		if (bitmap == null) return;
		try {
			FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Null when there is no such file.
	private static Bitmap load(Context context, String name) {
		File f = context.getFileStreamPath(name);
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}
}
