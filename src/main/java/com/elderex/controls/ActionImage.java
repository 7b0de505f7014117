/*
 * Inflates an icon and a notification badge into a frame layout, and forwards icon and
 * colour-filter calls to the inner image. The badge text comes from a stored count: above 9 shows
 * "9+", 1 to 9 shows the number itself, and PagerSlidingTabStrip.TAB_EXCLAMATION shows "!".
 */
package com.elderex.controls;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderex.android.R;

public class ActionImage  extends FrameLayout{
    private ImageView mIcon;
    private TextView mNotification;

    private int notices = -1;
    private int icon = -1;


    public ActionImage(Context context) {
        super(context);
        loadViews(context);
    }

    public ActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadViews(context);
    }

    private void loadViews(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.action_image, this);

        mIcon = (ImageView) findViewById(R.id.ivIcon);
        mNotification = (TextView) findViewById(R.id.tv_notify);
        // Reapplies the stored count, which is -1 at construction, so a new badge starts hidden.
        setNotices(notices);
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setIcon(int icon) {
        this.icon = icon;

        if (mIcon != null)
            mIcon.setImageResource(this.icon);
    }

    public void setNotices(int notices) {
        this.notices = notices;

        if (mNotification != null){
            if (notices > 9)
                mNotification.setText("9+");
            else if (notices > 0)
                mNotification.setText(String.valueOf(notices));
            else if (notices == PagerSlidingTabStrip.TAB_EXCLAMATION)
                mNotification.setText("!");

            // Counts from -90 to 0 hide the badge, and counts above 0 or below -90 show it. For
            // example, 12 shows "9+" and 0 hides it. A count below -90 other than TAB_EXCLAMATION
            // keeps whatever text was set before.
            mNotification.setVisibility(notices<=0 && notices >= -90 ? View.GONE : View.VISIBLE);
        }
    }

    public void setColorFilter(ColorFilter cf)
    {
        mIcon.setColorFilter(cf);
    }

    public void setColorFilter(int cf)
    {
        mIcon.setColorFilter(cf);
    }

    public void setColorFilter(int cf, PorterDuff.Mode mode)
    {
        mIcon.setColorFilter(cf, mode);
    }

    public void clearColorFilter()
    {
        mIcon.clearColorFilter();
    }
}
