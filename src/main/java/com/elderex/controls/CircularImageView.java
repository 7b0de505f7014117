package com.elderex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elderex.tools.ImageCache;

/**
 * Round avatar: draws its image centre-cropped into a circle. Images come through ImageCache.
 */
public class CircularImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void downloadImage(String url) {
        ImageCache.getInstance().downloadImage(this, url);
    }

    public void downloadImage(String url, ImageCache.OnImageDownloadedListener listener) {
        ImageCache.getInstance().downloadImage(this, url, listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        Bitmap bitmap = getBitmap(size);
        if (bitmap == null)
            return;

        // Centre-crop the bitmap onto a size x size square in the middle of the view.
        float scale = size / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, paint);
    }

    private Bitmap getBitmap(int size) {
        Drawable drawable = getDrawable();
        if (drawable == null || size <= 0)
            return null;
        // Avatars are set as bitmaps or PNG resources, so every drawable here is a bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
