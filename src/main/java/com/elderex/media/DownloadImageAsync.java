package com.elderex.media;

import android.graphics.Bitmap;

import com.elderex.tools.ImageCache;

/**
 * ImageCache.GetImage without a view: the listener gets the bitmap on the UI thread, or null
 * for an empty url or a failure.
 */
public class DownloadImageAsync extends ImageCache.GetImage {
	private OnImageDownloadedListener listener;

	public DownloadImageAsync(OnImageDownloadedListener listener) {
		ImageCache.getInstance().super(null);
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Bitmap b) {
		listener.OnImageDownloaded(b);
	}

	public interface OnImageDownloadedListener {
		public void OnImageDownloaded(Bitmap image);
	}
}
