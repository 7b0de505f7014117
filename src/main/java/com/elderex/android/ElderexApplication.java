package com.elderex.android;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Application singleton: gives a Context anywhere, the shared Volley image loader and whether the
 * app is on screen.
 */
public class ElderexApplication extends Application {

	private static ElderexApplication instance;

	private ImageLoader mImageLoader;

	public static ElderexApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new LifecycleHandler());
	}

	/**
	 * Built on first use, with a memory cache of one eighth of the heap.
	 */
	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(Volley.newRequestQueue(this), new BitmapLruCache());
		}
		return mImageLoader;
	}

	private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		public BitmapLruCache() {
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// In KB, as the budget is.
			return bitmap.getByteCount() / 1024;
		}

		public Bitmap getBitmap(String url) {
			return get(url);
		}

		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}

	/**
	 * Counts activity starts/stops and resumes/pauses across the app.
	 */
	public static class LifecycleHandler implements ActivityLifecycleCallbacks {

		private static int started;
		private static int stopped;
		private static int resumed;
		private static int paused;

		/** An activity of the app is started (visible). */
		public static boolean isApplicationVisible() {
			return started > stopped;
		}

		/** An activity of the app is resumed (in front). */
		public static boolean isApplicationInForeground() {
			return resumed > paused;
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityStarted(Activity activity) {
			++started;
		}

		public void onActivityResumed(Activity activity) {
			++resumed;
		}

		public void onActivityPaused(Activity activity) {
			++paused;
		}

		public void onActivityStopped(Activity activity) {
			++stopped;
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}
}
