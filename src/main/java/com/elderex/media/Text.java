/*
 * Provides text helpers: unit-to-pixel conversion, string lookup, short count formatting such as
 * 1.5k, and SpannableStrings that put an icon in front of a value. Each icon helper prefixes the
 * value with a placeholder character and a space, then covers the placeholder with an ImageSpan.
 * The helpers differ only in icon, tint and bounds.
 */
package com.elderex.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.elderex.android.R;
import com.elderex.tools.ValueConverter;

public class Text {	
	@SuppressWarnings("deprecation")
	public static int getPixels(int unit, float size){
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int) TypedValue.applyDimension(unit, size, metrics);
	}
	
	public static String t(Context c, int rid){
		return c.getResources().getString(rid);
	}
	
	private static char[] suffixes = {'k', 'm', 'b', 't'};
	/**
	 * Counts below 1000 print as whole numbers. Larger counts are cut to one decimal of thousands,
	 * so 12345 gives 123 hundreds and then 12.3.
	 */
	public static String toCountFormat(double n){
		String s = "";
		
		if(n<1000){
			s = String.valueOf((int)n);
		}else{
			double x = ( (long) n /100)/(double)10;
			int iteration = 0;
			boolean iRx = ((x*10) % 10)==0;
			
						 
			if(x<1000){
				// One decimal is kept only below 10 and only when it is nonzero: 1500 gives 1.5k,
				// 2000 gives 2k and 12345 gives 12k. The casts to Object keep the int branch an
				// Integer; without them the conditional would widen it to double and print 2.0k.
				s = (( x > 99.9 || iRx || (!iRx && x > 9.99) ? (Object) ((int)(x* 10) /10) : (Object) x) + "" + suffixes[iteration]).toString();
			}else{
				// A value of 1000 thousand or more is divided again under the next suffix, so
				// 1500000 becomes 1.5m.
				s = toCountFormat(x, 1);
			}
		} 
		
		return s;
	}
	
	/**
	 * The iteration argument picks the suffix and rises by one each time the value is again 1000
	 * or more.
	 */
	public static String toCountFormat(double n, int iteration){
		String s = "";
		
		if(n<1000){
			s = String.valueOf(n);
		}else{
			double x = ( (long) n /100)/(double)10;
			boolean iRx = ((x*10) % 10)==0;
						 
			if(x<1000){
				s = (( x > 99.9 || iRx || (!iRx && x > 9.99) ? (Object) ((int)(x* 10) /10) : (Object) x) + "" + suffixes[iteration]).toString();
			}else{
				s = toCountFormat(x, iteration+1);
			}
		} 
		
		return s;
	}
	
	public static SpannableString getPhoneNumber(String value, Context c){
		SpannableString s = new SpannableString("0 " +  value);
		Drawable icon = c.getResources().getDrawable(R.drawable.ic_action_call);
		icon.setColorFilter(c.getResources().getColor(R.color.darkgrey), PorterDuff.Mode.MULTIPLY);
		// The icon is drawn at half its intrinsic size and tinted dark grey with MULTIPLY.
		icon.setBounds(0, 0, icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);
		ImageSpan image = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
		
		// Spans only index 0, the placeholder, so the value text after the space is left as it is.
		s.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
	
	public static SpannableString getOpeningTimes(String value, Context c){
		SpannableString s = new SpannableString("0 " +  value);
		Drawable times = c.getResources().getDrawable(R.drawable.ic_action_time);
		times.setColorFilter(c.getResources().getColor(R.color.darkgrey), PorterDuff.Mode.MULTIPLY);
		times.setBounds(0, 0, times.getIntrinsicWidth()/2, times.getIntrinsicHeight()/2);
		ImageSpan image = new ImageSpan(times, ImageSpan.ALIGN_BOTTOM);
		
		s.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
	
	public static SpannableString getReviewText(String value, Context c){
		SpannableString s = new SpannableString("0 " +  value);
		Drawable icon = c.getResources().getDrawable(R.drawable.ic_action_edit);
		icon.setBounds(0, 0, icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);
		ImageSpan image = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
		
		s.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
	
	public static SpannableString getTextWithSymbol(String value, int img, Context c, double sizefactor, boolean use){
		SpannableString s = new SpannableString("0 " + value);
		Drawable icon = c.getResources().getDrawable(img);
		icon.setBounds(0, 0, (int)(icon.getIntrinsicWidth() * sizefactor), (int)(icon.getIntrinsicHeight() * sizefactor));
		ImageSpan image = new ImageSpan(icon);
		
		s.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
	
	public static SpannableString getTextWithSymbol(String value, int img, Context c, float fontSize){
		SpannableString s = new SpannableString("0 " + value);
		Drawable icon = c.getResources().getDrawable(img);
		
		// Icon height is the pixel size of 1.1 times fontSize in sp, and the width keeps the
		// icon's aspect ratio. For example, a 48 by 24 icon at a height of 33 px gets bounds of 66
		// by 33.
		float trueFontSize = ValueConverter.getPixelFromSp(c, fontSize * 1.1f);
		
		float widthToHeightRatio = (float) icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
		icon.setBounds(0, 0, (int)((trueFontSize) * widthToHeightRatio), (int)(trueFontSize));
		ImageSpan image = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
		
		s.setSpan(image, 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
