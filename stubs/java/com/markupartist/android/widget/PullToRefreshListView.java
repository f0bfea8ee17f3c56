package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Small replacement of the pull-to-refresh list library, which can't be had here: a ListView whose
 * pull header is list position 0; pulling down from the top and releasing calls onRefresh, and
 * onRefreshComplete shows the given text in the header.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	private TextView mHeader;
	private float mDownY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new TextView(context);
		mHeader.setText("下拉刷新");
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		mHeader.setText(lastUpdated);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && event.getY() > mDownY
				&& getFirstVisiblePosition() == 0 && mOnRefreshListener != null) {
			mHeader.setText("正在刷新 ...");
			mOnRefreshListener.onRefresh();
		}
		return super.onTouchEvent(event);
	}
}
