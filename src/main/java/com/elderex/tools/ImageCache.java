/*
 * Holds a process-wide memory cache of CachedBitmap entries keyed by string, and offers several
 * ways to load an image into an ImageView. The cache methods and the download paths do not touch
 * each other. downloadImage goes through the application's Volley ImageLoader, and GetImage
 * fetches over HttpURLConnection on an AsyncTask. Neither stores its result in mMemoryCache;
 * callers that want an entry cached put it there with addBitmapToMemoryCache.
 */
package com.elderex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elderex.android.ElderexApplication;
import com.elderex.media.CachedBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageCache
{
  /**
   * Created lazily by getInstance, with no locking around the check.
   */
  private static ImageCache instance;
  private LruCache<String, CachedBitmap> mMemoryCache;
  private Object mutex = new Object();
  public ImageCache()
  {
      // The budget is in kilobytes: an eighth of the heap limit. Example: a 64 MB limit is 65536
      // KB, giving an 8192 KB cache, and sizeOf reports entries in KB to match.
      int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
      // Use 1/8th of the available memory for this memory cache.
      final int cacheSize = maxMemory / 8;
      mMemoryCache = new LruCache<String, CachedBitmap>(cacheSize)
      {
          // Entries with no bitmap weigh zero, so they never cause evictions however many there
          // are.
          protected int sizeOf(String key, CachedBitmap bitmap)
          {
              // The cache size will be measured in kilobytes rather than number
              // of items.
              return bitmap.getImage() == null ? 0 : bitmap.getImage().getByteCount() / 1024;
          }
      };
  }

  /** Shared instance of this class. */
  public static ImageCache getInstance()
  {
      if (instance == null)
      {
          instance = new ImageCache();
      }
      return instance;
  }

  /**
   * True for any cached entry, even one whose image is still null. Use hasBitmapDowloaded to
   * require a decoded image.
   */
  public boolean hasBitmap(String key)
  {    
	return key == null || key.isEmpty() ? false : (getBitmapFromMemCache(key) == null ? false : true);
  }
  
  /**
   * Requires an entry whose state is 1 and whose image is non-null. A missing key, or a null or
   * empty key, gives false.
   */
  public boolean hasBitmapDowloaded(String key)
  {
	boolean has = false;
	if (key != null && !key.isEmpty())
	{
	  CachedBitmap cB = getBitmapFromMemCache(key);
	  has = (cB == null || (cB != null && cB.getState() != 1) || (cB != null && cB.getImage() == null)) ? false : true;
	}
      return has;
  }
  
  /**
   * First write wins: a later put with a key already present is dropped, not replaced. Null and
   * empty keys are ignored.
   */
  public void addBitmapToMemoryCache(String key, CachedBitmap bitmap)
  {
      if (key != null && !key.isEmpty() && getBitmapFromMemCache(key) == null)
      {
          mMemoryCache.put(key, bitmap);
      }
  }

  /**
   * LruCache.get also marks the entry as most recently used, so hasBitmap and the other checks
   * refresh its place in the eviction order.
   */
  public CachedBitmap getBitmapFromMemCache(String key)
  {
	  return key == null || key.isEmpty() ? null : mMemoryCache.get(key);
  }
  
  public void downloadImage(ImageView view, String url)
  {
	downloadImage(view, null, url, null);
  }
  
  public void downloadImage(ImageView view, String url, OnImageDownloadedListener listener)
  {
	downloadImage(view, null, url, listener);
  }
  
  public void downloadImage(ImageView view, String url, ProgressBar progress)
  {
	downloadImage(view, progress, url, null);
  }
  
  /**
   * With a url, the request goes to Volley's shared loader and its callbacks arrive on the main
   * thread. Without one, the view is cleared and the listener gets null straight away.
   */
  public void downloadImage(final ImageView view, final ProgressBar progressBar, String url, final OnImageDownloadedListener listener)
  {
	  if (url != null && !url.isEmpty())
	  {
		  ImageLoader imageLoader = ElderexApplication.getInstance().getImageLoader();
		  imageLoader.get(url, new ImageLoader.ImageListener()
		  {
			
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// On error only the progress bar is hidden; the view and the listener are left
				// untouched.
				Log.e("ImageError", "Image Load Error: " + error.getMessage());
				if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
			{
				// Volley may first call back with a null bitmap while the request is still
				// pending. That call is skipped, so the progress bar stays up until the real image
				// or an error arrives.
				if (response.getBitmap() != null)
				{
					if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
					if (view != null) view.setImageBitmap(response.getBitmap());
					if (listener != null) listener.OnImageDownloaded(response.getBitmap());
				}
			}
		  });
	  }
	  else
	  {
		  if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
		  if (view != null) view.setImageBitmap(null);
		  if (listener != null) listener.OnImageDownloaded(null);
	  }
  }
  
  public interface OnImageDownloadedListener
  {
	  public void OnImageDownloaded(Bitmap image);
  }
  
  /**
   * Inner non-static task, so it is built from an ImageCache instance, as in cache.new
   * GetImage(view). setProgressBar and setListener must run before execute, so that onPreExecute
   * and onPostExecute see them.
   */
  public class GetImage extends AsyncTask<String, Void, Bitmap>
  {
	  private final ImageView view;
	  private boolean imageset;
	  private ProgressBar mProgressBar = null;
	  private OnImageDownloadedListener listener;
	  
	  public GetImage(ImageView view)
	  {
		  this.view = view;
	  }
	  
	  @Override
	  protected void onPreExecute()
	  {
		  if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
		  super.onPreExecute();
	  }
	  
	  @Override
	  protected Bitmap doInBackground(String... params)
	  {
		  Bitmap b = null;
		  // A missing, null or all-space url yields null without opening a connection.
		  if (params != null && params.length != 0 && params[0] != null && params[0].replace(" ", "").length() != 0)
		  {
			  try
			  {
				  imageset = false;
				  URL feedImage = new URL(params[0]);
				  HttpURLConnection conn = (HttpURLConnection)feedImage.openConnection();
				  InputStream is = conn.getInputStream();
				  // decodeStream gives null for data it cannot decode. Malformed urls and I/O
				  // errors are printed below and also leave b null.
				  b = BitmapFactory.decodeStream(is);
				  is.close();
			  }
			  catch (MalformedURLException e)
			  {
				  e.printStackTrace();
			  }
			  catch (IOException e)
			  {
				  e.printStackTrace();
			  }
		  }
		  return b;
	  }
	  
	  protected GetImage setProgressBar(ProgressBar progress)
	  {
		  mProgressBar = progress;
		  return this;
	  }
	  
	  protected GetImage setListener(OnImageDownloadedListener listener)
	  {
		  this.listener = listener;
		  return this;
	  }
	  
	  @Override
	  protected void onPostExecute(Bitmap b)
	  {
		  // Runs on the main thread. The view keeps its old image when the result is null, but the
		  // listener is called either way.
		  if (b != null)
		  {
			  view.setImageBitmap(b);
			  imageset = true;
		  }
		  if (mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
		  if (listener != null) listener.OnImageDownloaded(b);
	  }
  }
}
