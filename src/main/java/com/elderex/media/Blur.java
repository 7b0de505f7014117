package com.elderex.media;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {
	/**
	 * A blurred copy of bitmap: a box blur of the given radius, across then down. Null stays null.
	 */
	public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
		if (bitmap == null || radius < 1) return bitmap;
		Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = out.getWidth(), h = out.getHeight();
		int[] pix = new int[w * h], tmp = new int[w * h];
		out.getPixels(pix, 0, w, 0, 0, w, h);
		boxBlur(pix, tmp, w, h, radius, 1, w);
		boxBlur(tmp, pix, h, w, radius, w, 1);
		out.setPixels(pix, 0, w, 0, 0, w, h);
		return out;
	}

	// Averages each pixel with its neighbours within radius, along lines of len pixels step apart.
	private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) {
				int from = Math.max(0, i - radius), to = Math.min(len - 1, i + radius), n = to - from + 1;
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = from; k <= to; k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
