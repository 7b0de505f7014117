/*
 * Frame layout that keeps a header container and an optional list background where they were
 * across re-layouts. Both children are found by id lazily inside onLayout. Until the header
 * exists, layout is the normal one. After that, normal layout continues until setup counts as
 * done. From then on, each re-layout restores both views' previous tops.
 */
package com.elderex.controls.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elderex.android.R;

public class RootLayout extends FrameLayout {
	private boolean mInitialized = false;
	private View mHeaderContainer;
	private View mListViewBackground;

	public RootLayout(Context context) {
		super(context);
	}

	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The lookups repeat on every layout pass until they succeed, because the children may not
		// be present yet.
		if (mHeaderContainer == null) {
			mHeaderContainer = findViewById(R.id.fab__header_container);
		}
		if (mListViewBackground == null) {
			mListViewBackground = findViewById(R.id.fab__listview_background);
		}

		if (mHeaderContainer == null) {
			super.onLayout(changed, left, top, right, bottom);
		}
		else if (!mInitialized) {
			super.onLayout(changed, left, top, right, bottom);
			// Setup is done once there is no background, or its top equals the header's height.
			// For example, a 300px header and a background top of 300 qualifies. Until then,
			// children keep their plain layout positions.
			if (mListViewBackground == null || mListViewBackground.getTop() == mHeaderContainer.getHeight())
				mInitialized = true;
		}
		else {
			// Keep the header and list background where they were before the re-layout
			int headerTopPrevious = mHeaderContainer.getTop();
			int listViewBackgroundTopPrevious = (mListViewBackground != null) ? mListViewBackground.getTop() : 0;
			super.onLayout(changed, left, top, right, bottom);
			int headerTopCurrent = mHeaderContainer.getTop();
			if (headerTopCurrent != headerTopPrevious) {
				// The header is shifted back by the difference. For example, a previous top of
				// -120 and a current top of 0 gives an offset of -120.
				mHeaderContainer.offsetTopAndBottom(headerTopPrevious - headerTopCurrent);
			}
			int listViewBackgroundTopCurrent = (mListViewBackground != null) ? mListViewBackground.getTop() : 0;
			// With no background, both tops read 0, so the dereference below is never reached.
			if (listViewBackgroundTopCurrent != listViewBackgroundTopPrevious) {
				mListViewBackground.offsetTopAndBottom(listViewBackgroundTopPrevious - listViewBackgroundTopCurrent);
			}
		}
	}
}
