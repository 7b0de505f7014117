/*
 * Builds one tab view per ViewPager page in a horizontal LinearLayout inside a scroll view, and
 * draws an indicator bar under the current tab. setViewPager must come after the pager has its
 * adapter. It installs its own page listener on the pager, so other code listens through
 * setOnPageChangeListener and gets every callback forwarded. Scroll callbacks store the page
 * position and offset, which onDraw uses to place the bar and scrollToChild uses to scroll the
 * strip.
 */
package com.elderex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderex.android.R;

/**
 * Row of tabs for a ViewPager, with a line under the selected tab that follows the paging.
 * Tabs show the page icon when the adapter is an IconTabProvider (with a badge when
 * isNotificationTabs()), otherwise the page title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Implemented by the pager's adapter to get icon tabs; without it every tab is a title.
     */
    public interface IconTabProvider {
        /**
         * -1 means no icon: the tab shows the page title.
         */
        int getPageIconResId(int position);

        /**
         * Asked once per icon tab in setViewPager; true makes that tab a TabImageButton so
         * setNotificationCount can reach it.
         */
        boolean isNotificationTabs();
    }

    /**
     * Badge value that shows "!" in TabImageButton; below -90 so the badge is visible.
     */
    public static final int TAB_EXCLAMATION = -100;

    /**
     * Child index equals page position; onDraw, scrollToChild and setNotificationCount all look
     * tabs up by that index.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Pixel sizes fixed at construction from 3 dp and 12 dp.
     */
    private final int indicatorHeight;
    private final int tabPadding;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Page position and fraction towards the next page as last reported by the pager; offset 0
     * means the page is settled.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to the strip's width when the tabs are narrower, so the tab
        // weights can share the spare room.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this the strip would not get onDraw calls, and the indicator would never be
        // drawn.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorHeight = dp(3);
        tabPadding = dp(12);
        indicatorPaint.setColor(getResources().getColor(R.color.neebbletheme_color));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Replaces any listener set on the pager directly; outside listeners must go through
        // setOnPageChangeListener.
        pager.setOnPageChangeListener(new PageListener());

        PagerAdapter adapter = pager.getAdapter();
        // Clearing first lets a second call rebuild the tabs instead of appending to them.
        tabsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapters that are not IconTabProviders get -1, which means a text tab.
            int icon = adapter instanceof IconTabProvider ? ((IconTabProvider) adapter).getPageIconResId(i) : -1;
            View tab;
            if (icon == -1) {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                text.setSingleLine();
                text.setTextColor(getResources().getColor(R.color.darkgrey));
                tab = text;
            } else if (((IconTabProvider) adapter).isNotificationTabs()) {
                TabImageButton button = new TabImageButton(getContext());
                button.setIcon(icon);
                tab = button;
            } else {
                ImageView image = new ImageView(getContext());
                image.setImageResource(icon);
                tab = image;
            }
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // Copied to a final for the click listener; setCurrentItem moves the pager, and its
            // scroll callbacks then move the indicator.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Tabs share out any spare width; if they don't fit, the strip scrolls.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Starts the bar under the pager's current page with no slide in progress.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /**
     * Sets the badge of a notification tab (see TabImageButton.setNotices); other tabs ignore it.
     */
    public void setNotificationCount(int tab, int count) {
        // An out-of-range index gives null, which fails the instanceof, so nothing changes.
        View view = tabsContainer.getChildAt(tab);
        if (view instanceof TabImageButton)
            ((TabImageButton) view).setNotices(count);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null when there are no tabs yet.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null)
            return;

        // While paging, slide the line between the current and the next tab.
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Example: tab 0 spans 0–100, tab 1 spans 100–250, offset 0.5, so the bar spans 50–175.
        if (currentPositionOffset > 0f && next != null) {
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        // The bar fills the bottom indicatorHeight pixels of the strip.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private void scrollToChild(int position, float offset) {
        // Example: tab left 300, width 100, offset 0.5, strip width 400 gives scrollX 300 + 50 −
        // 150 = 200.
        View tab = tabsContainer.getChildAt(position);
        if (tab == null)
            return;
        // Keep the selected tab centred as far as the strip allows.
        scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the leftmost visible page during a swipe, so the offset always slides
            // the bar to the right.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToChild(position, positionOffset);
            invalidate();
            // Every callback is forwarded after the strip has updated itself.
            if (delegatePageListener != null)
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            if (delegatePageListener != null)
                delegatePageListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once paging settles, re-centre on the selected page with zero offset.
            if (state == ViewPager.SCROLL_STATE_IDLE)
                scrollToChild(pager.getCurrentItem(), 0);
            if (delegatePageListener != null)
                delegatePageListener.onPageScrollStateChanged(state);
        }
    }
}
