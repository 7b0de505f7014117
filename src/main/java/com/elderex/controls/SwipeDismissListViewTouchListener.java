/*
 * Tracks one touch gesture at a time. On down it records the row under the finger if the callbacks
 * allow dismissing it. On move it decides whether the gesture is a horizontal swipe and drags the
 * row. On up or cancel it animates the row off or back. Pausing during list scrolls only works if
 * the list also gets makeScrollListener's listener.
 */
package com.elderex.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it. A row that goes past a third of its width
 * slides out and is reported through DismissCallbacks; a shorter swipe slides back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Asked on each ACTION_DOWN for the touched adapter position; false leaves that row
         * untracked.
         */
        boolean canDismiss(int position);

        /**
         * Called when the slide-out animation ends, always with a one-element array holding the
         * swiped position.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Horizontal distance in pixels the finger must move before a gesture counts as a swipe.
     */
    private final int mSlop;
    /**
     * Duration in ms of both the slide-out and slide-back animations.
     */
    private final long mAnimationTime;

    /**
     * Set only by the listener from makeScrollListener.
     */
    private boolean mPaused;
    private float mDownX;
    private float mDownY;
    private View mDownView;
    private int mDownPosition = ListView.INVALID_POSITION;
    private boolean mSwiping;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Swipes are ignored while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Idle and fling both clear the pause; only a finger-driven scroll blocks new
                // swipes.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Cleared on every down so a row from an earlier gesture is never reused.
                mDownView = null;
                mSwiping = false;
                if (mPaused)
                    return false;
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    // getChildAt takes an index among visible children, e.g. position 12 with
                    // first visible 10 gives child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownPosition = position;
                    // Raw screen coordinates do not change when the row itself is translated.
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                }
                // Not consuming the down lets the list keep its normal press and scroll handling
                // until a swipe is recognised.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null)
                    break;
                float deltaX = event.getRawX() - mDownX;
                // Example with slop 16: dx 20, dy 10 starts a swipe; dx 20, dy 25 does not, and
                // the list scrolls instead.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    // Stops the list's parents from taking the rest of this gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own press/click for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // The row follows the finger horizontally from where it was touched.
                    mDownView.setTranslationX(deltaX);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView == null)
                    break;
                boolean swiped = mSwiping;
                float deltaX = event.getRawX() - mDownX;
                final View downView = mDownView;
                final int downPosition = mDownPosition;
                // A cancel never dismisses. Example: a 300 px row needs |dx| > 100, so dx 120
                // dismisses and dx 90 slides back.
                if (swiped && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(deltaX) > downView.getWidth() / 3) {
                    // Slides fully off toward the side of the swipe, one row width.
                    downView.animate().translationX(deltaX > 0 ? downView.getWidth() : -downView.getWidth())
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Cleared so later animations on this view do not fire
                                    // onDismiss again.
                                    downView.animate().setListener(null);
                                    mCallbacks.onDismiss(mListView, new int[] { downPosition });
                                    // The row view is recycled by the adapter, so put it back.
                                    downView.setTranslationX(0);
                                }
                            });
                } else if (swiped) {
                    // A swipe that falls short animates the row back to its rest position.
                    downView.animate().translationX(0).setDuration(mAnimationTime).setListener(null);
                }
                // State is reset at once; the end-of-animation listener uses the final copies
                // taken above.
                mDownView = null;
                mDownPosition = ListView.INVALID_POSITION;
                mSwiping = false;
                // Consuming the up after a swipe keeps the list from treating it as a click.
                if (swiped)
                    return true;
                break;
            }
        }
        return false;
    }
}
