// Stand-in for the PullToRefreshListView library: a ListView with a plain text refresh header.
// Pulling down past a threshold while at the top and releasing starts a refresh.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public enum State {
		PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	private final FrameLayout header;
	private final TextView headerText;
	private OnRefreshListener onRefreshListener;
	private State state = State.PULL_TO_REFRESH;
	private int topOffset;
	private final int threshold;
	private float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (80 * getResources().getDisplayMetrics().density);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setPadding(pad, pad, pad, pad);
		headerText.setVisibility(View.GONE);
		// the wrapper shrinks to nothing while the text is gone
		header = new FrameLayout(context);
		header.addView(headerText);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** REFRESHING only shows the header; the caller does the loading. */
	public void setState(State state) {
		this.state = state;
		if (state == State.PULL_TO_REFRESH) {
			headerText.setVisibility(View.GONE);
			return;
		}
		headerText.setText(state == State.REFRESHING ? "Loading..." : "Release to refresh");
		headerText.setVisibility(View.VISIBLE);
	}

	public void onRefreshComplete() {
		setState(State.PULL_TO_REFRESH);
	}

	/** Room left above the list's content (e.g. for tabs drawn over it). */
	public void setTopOffset(int offset) {
		topOffset = offset;
		setClipToPadding(false);
		setPadding(getPaddingLeft(), offset, getPaddingRight(), getPaddingBottom());
	}

	/** Where the header shows, from the top of the list. */
	public void setHeaderOffset(int offset) {
		header.setPadding(0, Math.max(0, offset - topOffset), 0, 0);
	}

	public View getHeaderView() {
		return header;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 && atTop()) downY = ev.getY();
			if (downY >= 0 && state != State.REFRESHING)
				setState(ev.getY() - downY > threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			if (state == State.RELEASE_TO_REFRESH) {
				setState(State.REFRESHING);
				if (onRefreshListener != null) onRefreshListener.onRefresh();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == State.RELEASE_TO_REFRESH) setState(State.PULL_TO_REFRESH);
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
