/*
 * A ScrollView that first runs the framework's own scroll handling and then passes each new offset
 * pair (left, top) to one replaceable callback; the old offsets are not passed on.
 */
package com.elderex.controls.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its callback.
 */
public class ObservableScrollView extends ScrollView implements ObservableScrollable {
	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no callback set, it scrolls as a plain ScrollView.
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}

	@Override
	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mOnScrollChangedCallback = callback;
	}
}
