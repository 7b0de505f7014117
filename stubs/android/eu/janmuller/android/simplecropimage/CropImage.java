// Stand-in for the simplecropimage CropImage activity: no cropping UI; it center-crops the image
// at the Intent's data Uri to aspectX:aspectY, scales it to outputX x outputY and returns it at once.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.InputStream;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			Bitmap bitmap;
			InputStream in = getContentResolver().openInputStream(intent.getData());
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap == null) throw new IllegalArgumentException("not an image");

			int aspectX = intent.getIntExtra("aspectX", 0), aspectY = intent.getIntExtra("aspectY", 0);
			if (aspectX > 0 && aspectY > 0) {
				int w = bitmap.getWidth(), h = bitmap.getHeight();
				// largest aspectX:aspectY box that fits, centered
				int cw = Math.min(w, h * aspectX / aspectY);
				int ch = Math.min(h, cw * aspectY / aspectX);
				bitmap = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
			}
			int outputX = intent.getIntExtra("outputX", 0), outputY = intent.getIntExtra("outputY", 0);
			if (outputX > 0 && outputY > 0)
				bitmap = Bitmap.createScaledBitmap(bitmap, outputX, outputY, true);

			Intent result = new Intent();
			if (intent.getBooleanExtra("return-data", false)) result.putExtra("data", bitmap);
			setResult(RESULT_OK, result);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
