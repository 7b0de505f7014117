/*
 * Converts dimension values in a TypedValue unit, such as dp or sp, to pixels using the context's
 * display metrics.
 */
package com.elderex.tools;

import android.content.Context;
import android.util.TypedValue;

public class ValueConverter {

    public static float getPixel(Context context, int unit, float value) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
    public static float getPixelFromDp(Context context,  float value) {
        // On a screen with density 2.0, 16 dp becomes 32 px.
        return getPixel(context,TypedValue.COMPLEX_UNIT_DIP,value);
    }

    public static float getPixelFromSp(Context context,  float value) {
        return getPixel(context, TypedValue.COMPLEX_UNIT_SP, value);
    }

}
