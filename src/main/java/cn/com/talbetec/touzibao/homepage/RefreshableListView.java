/*
 * Moves the header through four states by touch. A downward drag at the top shifts the header by
 * half the finger travel, and passing the header's height switches pull to release. Lifting in
 * release starts refreshing and calls the listener. The header then stays fully shown until the
 * caller calls completeRefreshing, which hides it and notifies the adapter behind the header
 * wrapper.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao_android.activity.R;

/**
 * A ListView with a pull-down header: pulling down from the top past the header and releasing
 * calls onRefresh, and completeRefreshing hides the header again and shows the rows that the
 * caller added to its list. Item clicks reach their listener with data row positions.
 */
public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh(RefreshableListView listView);
	}

	/**
	 * While the state is STATE_REFRESHING, further pulling is ignored until completeRefreshing
	 * returns it to STATE_NORMAL.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private View mHeader;
	private View mArrow;
	private View mProgress;
	private TextView mText;
	/**
	 * Measured once at construction. A top padding of minus this height hides the header.
	 */
	private int mHeaderHeight;
	private int mState = STATE_NORMAL;
	/**
	 * Y position of the last ACTION_DOWN, the origin for measuring the pull distance.
	 */
	private float mDownY;

	public RefreshableListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.refreshable_list_header, null);
		mArrow = mHeader.findViewById(R.id.refreshable_list_arrow);
		mProgress = mHeader.findViewById(R.id.refreshable_list_progress);
		mText = (TextView) mHeader.findViewById(R.id.refreshable_list_text);
		// Measured with unspecified specs because the header is not attached yet, which gives its
		// natural height.
		mHeader.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		mHeaderHeight = mHeader.getMeasuredHeight();
		setState(STATE_NORMAL);
		// Added from the constructor, before any adapter is set, so it sits at position 0 and
		// cannot be selected. ListView then wraps the caller's adapter.
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the header count so data rows start at 0. For example, a click on the
				// first data row arrives as position 1 and is passed on as 0.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	public void completeRefreshing() {
		setState(STATE_NORMAL);
		ListAdapter adapter = getAdapter();
		// With a header present, getAdapter returns the wrapper, so it is unwrapped to reach the
		// caller's adapter.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// Only a BaseAdapter is notified; any other adapter type is left as it is.
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Half the finger travel. A 200 px drag gives pulled 100; with a header height of 80
			// the top padding becomes 20 and the state becomes release.
			int pulled = (int) (event.getY() - mDownY) / 2;
			// Reacts only when not refreshing, the first row is at the top, and the drag goes
			// downward.
			if (mState != STATE_REFRESHING && getFirstVisiblePosition() == 0 && pulled > 0) {
				mHeader.setPadding(0, pulled - mHeaderHeight, 0, 0);
				setState(pulled > mHeaderHeight ? STATE_RELEASE : STATE_PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Lifting before crossing the header height snaps back to normal without a refresh.
			if (mState == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else if (mState == STATE_PULL) {
				setState(STATE_NORMAL);
			}
			break;
		}
		// The event is always passed on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(event);
	}

	private void setState(int state) {
		mState = state;
		mArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		mProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_NORMAL) {
			mHeader.setPadding(0, -mHeaderHeight, 0, 0);
			mText.setText("下拉刷新");
		} else if (state == STATE_PULL) {
			mText.setText("下拉刷新");
		} else if (state == STATE_RELEASE) {
			mText.setText("松开刷新");
		} else {
			// Zero padding shows the whole header for as long as the refresh lasts.
			mHeader.setPadding(0, 0, 0, 0);
			mText.setText("正在刷新 ...");
		}
	}
}
