/*
 * A list view that tells a listener when scrolling comes to rest with the last item fully in
 * range. An inner scroll listener records the bottom state on each scroll event and checks it when
 * the scroll state changes.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullDownToBottomLoadMoreListView extends ListView {
	
	private OnPullDownToBottomListener mListener;

	public PullDownToBottomLoadMoreListView(Context context) {
		super(context);
	}
	
	public void setOnPullToBottomListener(OnPullDownToBottomListener listener, ListView listView){
		mListener = listener;
		// The scroll listener goes on the list passed in, not on this view, so it is that list's
		// scrolling that triggers the callback.
		listView.setOnScrollListener(new PullDownToBottomLoadMoreListViewListener());
	}
	
	private class PullDownToBottomLoadMoreListViewListener implements OnScrollListener{
		private boolean isAtBottom = false;
		private boolean isIdle = false;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, first 10, visible 5 and total 15 counts as the bottom; an empty list
			// never does.
			isAtBottom = (firstVisibleItem+ visibleItemCount == totalItemCount)&&(totalItemCount!=0);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			isIdle = scrollState == SCROLL_STATE_IDLE;
			if(isAtBottom&&isIdle)
				mListener.onPulltoBottom();
		}
	}

	public static interface OnPullDownToBottomListener{
		public void onPulltoBottom();
	}
}
