/*
 * Extends RefreshableListView with a header line showing the last update time and with a callback
 * fired when scrolling stops with the end of the list in view. The constructors look up the header
 * TextView once, and setHeadTips wraps a formatted time or given text in bold HTML.
 * setOnPullToBottomListener stores the callback and installs a scroll listener that fires it on
 * the transition to idle at the bottom.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.activity.R;

public class PhilRefreshableListView extends RefreshableListView{
	private TextView textViewLastestUpdateTime = null;
	
	public PhilRefreshableListView(Context context) {
		super(context);
		inint();
	}

	public PhilRefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inint();
	}

	public PhilRefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inint();
	}

	private void inint() {
		// Relies on the super constructor having already added a view with this id, since
		// setHeadTips writes to it directly.
		textViewLastestUpdateTime = (TextView)findViewById(R.id.refreshable_list_text_lastest_update_time);
	}
	
	public void setHeadTips(long time) {
		String ts = Tool.formatTimeInMillis(time);
		this.setHeadTips(ts);
	}
	
	public void setHeadTips(CharSequence text) {
        textViewLastestUpdateTime.setText(Html.fromHtml("最后更新: <b>" + text + "</b>"));
    }
	
	public void setHeadTips(String text) {
		textViewLastestUpdateTime.setText(Html.fromHtml("最后更新: <b>" + text + "</b>"));
	}
	
	
	/**
	 * 滑动到底端listener
	 */
	public interface OnPullDownToBottomListener {
		public void onPulltoBottom();
	}
	
	private OnPullDownToBottomListener mOnPullDownToBottomListener;
	
	
	public void setOnPullToBottomListener(OnPullDownToBottomListener listener, PhilRefreshableListView listView) {
		mOnPullDownToBottomListener = listener;
		// The scroll listener goes on the view passed in and replaces that view's earlier
		// OnScrollListener; LivesFragment passes this same list.
		listView.setOnScrollListener(new PhilRefreshableListViewScrollListener());
	}
	
	
	private class PhilRefreshableListViewScrollListener implements AbsListView.OnScrollListener {
		private boolean isAtBottom = false;
		private boolean isScrollIdle = false;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, first 10, visible 5 and total 15 gives true; an empty list never counts
			// as at the bottom.
			isAtBottom = (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0);
		}
	
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The callback runs each time scrolling comes to rest at the bottom, so callers must
			// drop repeats themselves.
			isScrollIdle = (scrollState == SCROLL_STATE_IDLE);
			if (isAtBottom && isScrollIdle) {
				//增加数据
				mOnPullDownToBottomListener.onPulltoBottom();
			} 
		}
	}
}
