/*
 * Adapts a list of ListData to rows of the list_adapter layout, each showing a date, a weekday and
 * an image resource. The list is held by reference, so changes made to it show once the adapter is
 * notified.
 */
package cn.com.talbetec.touzibao_android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.talbetec.touzibao_android.activity.R;
import cn.com.talbetec.touzibao_android.model.ListData;

import java.util.List;

// 日期、星期与图标的列表适配器
public class ListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ListData> mData;

	public ListAdapter(Context context, List<ListData> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ListData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered; with a null parent the
			// root's XML layout params are not applied.
			convertView = mInflater.inflate(R.layout.list_adapter, null);
		}
		// Recycled rows are overwritten view by view, so every view set here must be set for each
		// row.
		ListData listData = mData.get(position);
		((TextView) convertView.findViewById(R.id.item_date)).setText(listData.getDate());
		((TextView) convertView.findViewById(R.id.item_week)).setText(listData.getWeek());
		((ImageView) convertView.findViewById(R.id.item_img)).setImageResource(listData.getPhoto());
		return convertView;
	}
}
