/*
 * Formats prices as text, either with a caller-given currency prefix or in the device locale's
 * currency style, and builds acorni amounts as spannable text led by an icon.
 */
package com.elderex.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.elderex.android.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Currency {
	public static String getPrice(double value, String currency) {
		// A null or empty prefix falls back to the locale currency format; otherwise 3.5 with "$"
		// gives "$3.50".
		if (currency == null || currency.isEmpty())
			return getPrice(value);
		DecimalFormat df = new DecimalFormat("0.00");
		return currency + df.format(value);
	}

	public static String getPrice(double value) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		return nf.format(value);
	}

	public static String getPrice(double value, boolean whole) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setMinimumFractionDigits(whole ? 0 : 2);
		nf.setMaximumFractionDigits(!whole ? 2 : 0);
		return nf.format(value);
	}

	public static SpannableString getAcorni(double value, Context c) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		// The leading "0" is a placeholder character that the ImageSpan over index 0 to 1 replaces
		// with the icon, drawn at half its intrinsic size.
		SpannableString s = new SpannableString("0" + nf.format(value));
		Drawable acorni = c.getResources().getDrawable(R.drawable.ic_acorni);
		acorni.setBounds(0, 0, acorni.getIntrinsicWidth()/2, acorni.getIntrinsicHeight()/2);
		ImageSpan image = new ImageSpan(acorni, ImageSpan.ALIGN_BOTTOM);
		s.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
