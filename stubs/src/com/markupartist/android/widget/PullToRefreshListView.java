// Stand-in for android-pulltorefresh's PullToRefreshListView: a ListView whose one header row
// shows the refresh state; pulling the list down past that row and letting go refreshes it.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final String PULL_TEXT = "Pull to refresh";
	private static final String REFRESHING_TEXT = "Loading...";

	private OnRefreshListener mOnRefreshListener;
	private TextView mHeader;
	private boolean mRefreshing;
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The real header carries an arrow, a spinner and a last-updated line and is scrolled out
		// of sight when idle; here it is one text row that stays in view.
		mHeader = new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		mHeader.setPadding(pad, pad, pad, pad);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText(PULL_TEXT);
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefresh() {
		mRefreshing = true;
		mHeader.setText(REFRESHING_TEXT);
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh();
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setText(PULL_TEXT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && !mRefreshing
					&& event.getY() - mDownY > Math.max(mHeader.getHeight(), 1) * 2)
				onRefresh();
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
