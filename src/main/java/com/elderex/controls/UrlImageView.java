/*
 * ImageView that loads a picture from a URL, either through ImageCache when animation is 1 or
 * through Universal Image Loader with memory and disk caching. A static ProgressBar and a static
 * Handler are shared by all instances. downloadImage stores the latest non-null bar, and when the
 * loader finishes, the listener sends message 0 so the handler hides that bar. The listener fades
 * an image in only the first time its URI completes, tracked in a static list shared across views.
 */
package com.elderex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elderex.tools.ImageCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UrlImageView extends ImageView
{
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private Context context;
    private boolean imageset;
    /**
     * Static, so only the bar passed most recently by any instance gets hidden; a bar from an
     * earlier download can stay visible.
     */
    static ProgressBar bar;
    static Handler endHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
                if (message.what == 0 && bar != null)
                    bar.setVisibility(GONE);
            return false;
        }
    });

    private String Url;

    public UrlImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public void downloadImage(String url, ProgressBar progress, int animation) {
        if (progress != null)
            bar = progress;

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Initialises the shared loader singleton on every call, before choosing a path.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The ImageCache path receives the progress bar directly, so hiding that bar is left to
        // ImageCache.
        if (animation == 1)
            ImageCache.getInstance().downloadImage(this, url, progress);
        else
            imageLoader.displayImage(url, this, options, animateFirstListener);
    }

    /**
     * Image loading listener that displays image with animation
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            // Sent before the null check, so the bar hides even when no bitmap was loaded.
            endHandler.sendEmptyMessage(0);

            if (loadedImage != null)
            {
                ImageView imageView = (ImageView) view;
                // The list is only ever added to, so it grows by one entry for each distinct URI
                // shown.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay)
                {
                    // Fades the image in over 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
