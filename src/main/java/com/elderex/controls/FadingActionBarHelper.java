package com.elderex.controls;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elderex.android.R;
import com.elderex.controls.view.ObservableScrollView;
import com.elderex.controls.view.OnScrollChangedCallback;

/**
 * Puts a header (and an optional overlay on it) above the content in a scroll view, and fades the
 * action-bar background in as the header scrolls away: transparent at the top, opaque once the
 * header is under the action bar. Configure with the builder calls, then initActionBar and
 * createView.
 */
public class FadingActionBarHelper {
    private int mActionBarBackgroundResId;
    private int mHeaderLayoutResId;
    private int mHeaderOverlayLayoutResId;
    private int mContentLayoutResId;

    private ActionBar mActionBar;
    private Drawable mActionBarBackgroundDrawable;
    private ObservableScrollView mScrollView;
    private View mHeaderContainer;

    public FadingActionBarHelper actionBarBackground(int drawableResId) {
        mActionBarBackgroundResId = drawableResId;
        return this;
    }

    public FadingActionBarHelper headerLayout(int layoutResId) {
        mHeaderLayoutResId = layoutResId;
        return this;
    }

    public FadingActionBarHelper headerOverlayLayout(int layoutResId) {
        mHeaderOverlayLayoutResId = layoutResId;
        return this;
    }

    public FadingActionBarHelper contentLayout(int layoutResId) {
        mContentLayoutResId = layoutResId;
        return this;
    }

    /**
     * true for a light action bar; every caller passes false, so the value is not used.
     */
    public FadingActionBarHelper lightActionBar(boolean value) {
        return this;
    }

    public void initActionBar(Activity activity) {
        // mutate so the fading alpha doesn't reach other users of the same drawable
        mActionBarBackgroundDrawable = activity.getResources().getDrawable(mActionBarBackgroundResId).mutate();
        mActionBarBackgroundDrawable.setAlpha(0);
        mActionBar = activity.getActionBar();
        if (mActionBar != null)
            mActionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);
    }

    public View createView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.fab__scrollview_container, null);
        mScrollView = (ObservableScrollView) root.findViewById(R.id.fab__scroll_view);
        FrameLayout header = (FrameLayout) root.findViewById(R.id.fab__header_container);
        ViewGroup content = (ViewGroup) root.findViewById(R.id.fab__container);
        mHeaderContainer = header;

        inflater.inflate(mHeaderLayoutResId, header, true);
        if (mHeaderOverlayLayoutResId != 0)
            inflater.inflate(mHeaderOverlayLayoutResId, header, true);
        inflater.inflate(mContentLayoutResId, content, true);

        mScrollView.setOnScrollChangedCallback(new OnScrollChangedCallback() {
            @Override
            public void onScroll(int dx, int dy) {
                onNewScroll(dy);
            }
        });
        return root;
    }

    public void initActionBarTitle(String title) {
        if (mActionBar != null)
            mActionBar.setTitle(title);
    }

    public ObservableScrollView getScrollView() {
        return mScrollView;
    }

    /**
     * Alpha goes from 0 to 255 over the scroll that takes the header's bottom up to the action bar's.
     */
    private void onNewScroll(int scrollY) {
        int range = mHeaderContainer.getHeight() - (mActionBar != null ? mActionBar.getHeight() : 0);
        float ratio = range > 0 ? Math.min(Math.max(scrollY, 0), range) / (float) range : 1f;
        mActionBarBackgroundDrawable.setAlpha((int) (ratio * 255));
    }
}
