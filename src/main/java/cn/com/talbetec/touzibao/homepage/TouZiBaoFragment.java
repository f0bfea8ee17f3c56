/*
 * Shows stored records as a list split under this-week, last-week and earlier headers. All rows
 * live in the static mArrayList, which the adapter and the click listener read directly. onCreate
 * builds the three headers and registers a broadcast receiver. onCreateView loads rows from the
 * database and slots each one under its header. Pull-to-refresh starts DataService. On an OK
 * broadcast, the update flag is set and NewDataTask rebuilds the list from the database. The row
 * at position 1 is locked when the user is not logged in with a valid account.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao.activitys.AskUserPaymentTipsActivity;
import cn.com.talbetec.touzibao.activitys.TouZiBaoSectionsActivity;
import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.TouZiBao;
import cn.com.talbetec.touzibao.models.event.TouZiBaoEvent;
import cn.com.talbetec.touzibao.models.event.TouZiBaoListener;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao.utils.WeekZone;
import cn.com.talbetec.touzibao_android.activity.R;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TouZiBaoFragment extends Fragment {
	
	private BroadcastReceiver			mGetLatestBroadcastReceiver;
	/**
	 * Holds header maps and data maps in display order. The adapter's own item list stays empty,
	 * and getCount and getView read this list instead.
	 */
	public static ArrayList<HashMap<String, Object>> mArrayList = null;
	/**
	 * Holds the last clicked list position, and stays -1 until the first click.
	 */
	public static int POSITION = -1;
	public static final String ITEM_TYPE = "type";
	public static final int ITEM_TYPE_DATA = 101;
	private final String ITEM_VALUE = "value";
	private final int ITEM_TYPE_CATEGORY = 100;
	private HashMap<String, Object> category_thisWeek;
	private HashMap<String, Object> category_lastWeek;
	private HashMap<String, Object> category_earlier;
	private PhilRefreshableListView mListView;
	private final String ICON = "icon";
	/**
	 * Set on the UI thread when an OK broadcast arrives, and polled from NewDataTask's background
	 * thread in getLatestTouZiBaoList.
	 */
	private boolean update = false;
	private ArrayAdapter mArrayAdapter = null;
	private final int ANDROID_SYSTEM_LOCK_ICON = android.R.drawable.ic_lock_lock;
	private TouZiBaoEvent mTouZiBaoEvent=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(getClass().getName(), "onCreate()");
		mArrayList = new ArrayList<HashMap<String, Object>>();
		category_thisWeek = new HashMap<String, Object>();
		// The literal keys "type" and "value" must match ITEM_TYPE and ITEM_VALUE, which the
		// adapter reads.
		category_thisWeek.put("type", ITEM_TYPE_CATEGORY);
		category_thisWeek.put("value", WeekZone.THIS_WEEK.zone);
		category_lastWeek = new HashMap<String, Object>();
		category_lastWeek.put("type", ITEM_TYPE_CATEGORY);
		category_lastWeek.put("value", WeekZone.LAST_WEEK.zone);
		category_earlier = new HashMap<String, Object>();
		category_earlier.put("type", ITEM_TYPE_CATEGORY);
		category_earlier.put("value", WeekZone.MUCH_EARLIER.zone);
		initArrayList();
		IntentFilter intentFilter = new IntentFilter(DataService.Operation.GET_TOUZIBAO_LATEST.toString());
		mGetLatestBroadcastReceiver = new GetLatestBroadcastReceiver();
		// Registered here and unregistered in onDestroy, so refresh results reach this fragment
		// for its whole lifetime, not only while the view exists.
		getActivity().registerReceiver(mGetLatestBroadcastReceiver, intentFilter);
		// A single Toast is reused, so a new message replaces the text of one still on screen
		// instead of queueing behind it.
		final Toast toast=Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		mTouZiBaoEvent=new TouZiBaoEvent();
		mTouZiBaoEvent.setListener(new TouZiBaoListener() {
			@Override
			public void onEvent(String eventText) {
				// 简单反馈
				toast.setText(eventText);
				toast.show();
			}
		});
	}

	/**
	 * The header order must stay this-week, last-week, earlier, because addItem finds insertion
	 * points with indexOf on these exact map objects.
	 */
	private void initArrayList(){
		mArrayList.clear();
		mArrayList.add(category_thisWeek);
		mArrayList.add(category_lastWeek);
		mArrayList.add(category_earlier);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(getClass().getName(), "onStart()");
		// Index 1 is the slot right under the this-week header. mArrayAdapter is already set here,
		// because onCreateView runs before onStart.
		if (mArrayList.size()>1) {
			HashMap<String,Object> map = mArrayList.get(1);
			boolean statusLoggedIn=Account.getUserLoginStatus(getActivity())&&Account.isValidAccount(getActivity());
			if (statusLoggedIn) {
				Log.d(getClass().getName(), "用户状态已登录");
			}else {
				Log.d(getClass().getName(), "用户状态未登录");
			}
			if (statusLoggedIn) {
				// 满足条件移除图标
				map.remove(ICON);
				mArrayList.set(1, map);
				mArrayAdapter.notifyDataSetChanged();
			} else {
				// 不满足则加锁图标
				map.put(ICON, getResources().getDrawable(ANDROID_SYSTEM_LOCK_ICON));
				mArrayList.set(1, map);
				mArrayAdapter.notifyDataSetChanged();
			}
		} 
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mGetLatestBroadcastReceiver!=null)
			getActivity().unregisterReceiver(mGetLatestBroadcastReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(getClass().getName(), "onCreateView()");
		// 每次初始化 arrayList
		if (mArrayList.size()>0) {
			initArrayList();
		}
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.refreshable_list_view, null);
		mListView = (PhilRefreshableListView) view.findViewById(R.id.refreshable_listView);
		mListView.setOnItemClickListener(new ListViewItemClickListener());
		// 设置用户上次更新投资宝的时间
		long time = Tool.getUserLatestUpdateTouZiBaoTime(getActivity());
		mListView.setHeadTips(time);
		// 立即显示数据时 1. 读出数据,显示
		try {
			//更新界面内容
			ArrayList<HashMap<String, Object>> readFromDB = readDataItemFromDatabase();
			for(int i=0;i<readFromDB.size();i++)
				addItem(readFromDB.get(i));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter is reused across view recreations. This works because it keeps no rows of
		// its own and reads mArrayList.
		if (mArrayAdapter == null) {
			mArrayAdapter = new ListViewArrayAdapter(getActivity(), 0);
		}
		mListView.setAdapter(mArrayAdapter);
		mListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {
				// 有网络连接时
				if (Tool.isConnect(TouZiBaoFragment.this.getActivity())) {
					// 开启service
					Intent intent = new Intent(TouZiBaoFragment.this.getActivity(), DataService.class);
					intent.putExtra("action", DataService.Operation.GET_TOUZIBAO_LATEST.toString());
					TouZiBaoFragment.this.getActivity().startService(intent);
				} else {
					// 无网络连接,恢复上次下拉前的状态
					new RestRefreshableListViewAsyncTask().execute();
				}
			}
		});
		return view;
	}
	
	/**
	 * Inserts a row just before the next header, so rows keep their database order within each
	 * group. For example, with only headers [thisWeek, lastWeek, earlier], a this-week row goes to
	 * index 1. A second this-week row goes to index 2, where lastWeek now sits. Earlier rows are
	 * appended at the end. A zone outside the three leaves position at -1, and add then throws
	 * IndexOutOfBoundsException.
	 */
	private void addItem(HashMap<String, Object> map) {
		String t_index = (String) map.get("t_index");
		WeekZone zone = Tool.getWeekZone(t_index);
		Log.d(t_index, zone.name()+"");
		int position = -1;
		if (zone == WeekZone.THIS_WEEK) {
			position = mArrayList.indexOf(category_lastWeek);
		}
		if (zone == WeekZone.LAST_WEEK) {
			position = mArrayList.indexOf(category_earlier);
		}
		if (zone == WeekZone.MUCH_EARLIER) {
			position = mArrayList.size();
		}
		// Marks the map as a data row, which getView and the click listener use to tell it from a
		// header.
		map.put(ITEM_TYPE, ITEM_TYPE_DATA);
		mArrayList.add(position,map);
	}
	
	private class GetLatestBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DataService.Operation op = DataService.Operation.valueOf(intent.getAction());
			if (op == DataService.Operation.GET_TOUZIBAO_LATEST) {
				String code = intent.getStringExtra("code");
				DataService.Result r = DataService.Result.valueOf(code);
				// On ERROR, only a "timeout" message shows a toast, but the pull-down header is
				// always reset.
				if (r == DataService.Result.ERROR) {
					String message = intent.getStringExtra("message");
					if (message.equals("timeout")) {
						mTouZiBaoEvent.onEvent("网络连接超时，请重试");
					}
					mListView.completeRefreshing();
				} else if (r == DataService.Result.LOGIN_DIFFERENT_PLACES) {
					mListView.completeRefreshing();
				} else if (r == DataService.Result.OK) {
					Log.d(getClass().getName(), "获取最新数据完成");
					// 设置用户上次更新时间
					long time = Tool.getUserLatestUpdateTouZiBaoTime(getActivity());
					mListView.setHeadTips(time);
					// 显示新数据到 listView
					update = true;
					// AsyncTask
					new NewDataTask().execute();
				}
			}
		}
	}
	
	// listView 列表项适配器
	private class ListViewArrayAdapter extends ArrayAdapter {
		private LayoutInflater inflater = null;
		private int resourceId;
		/**
		 * The resource id is never used for inflation; getView picks its layout from each row's
		 * type.
		 */
		public ListViewArrayAdapter(Context context, int resource) {
			super(context, resource);
			resourceId = resource;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so a new view is inflated for every row on each call.
			View view = null;
			if (inflater == null) {
				inflater = getActivity().getLayoutInflater();
			}
			HashMap<String, Object> map = mArrayList.get(position);
			int type = (Integer) map.get(ITEM_TYPE);
			if (type == ITEM_TYPE_DATA) {
				// 生成 数据列表项 view
				view = inflater.inflate(R.layout.list_adapter, null);
				ImageView imgView = (ImageView)view.findViewById(R.id.item_img);
				TextView tv_nianyueri = (TextView)view.findViewById(R.id.item_date);
				TextView tv_xingqi = (TextView)view.findViewById(R.id.item_week);
				// 用户不是有效用户，但是是第一条的话，锁定
				if (position == 1) {
					boolean statusLoggedIn=Account.getUserLoginStatus(getActivity())&&Account.isValidAccount(getActivity());
					if (!statusLoggedIn) {
						Log.d(getClass().getName(), "不是有效用户,加锁");
						imgView.setImageResource(ANDROID_SYSTEM_LOCK_ICON);
					}
				}
				tv_nianyueri.setText(""+TouZiBaoFragment.mArrayList.get(position).get("t_index"));
				// The weekday text comes from the "星期" key, which readDataItemFromDatabase fills
				// from t_index.
				tv_xingqi.setText(""+TouZiBaoFragment.mArrayList.get(position).get("星期"));
			} else if (type == ITEM_TYPE_CATEGORY) {
				// 生成 分周区间列表项 view
				view = inflater.inflate(R.layout.weekzone, null);
				TextView tv = (TextView)view.findViewById(R.id.textViewWeekZone);
				tv.setText("" + map.get(ITEM_VALUE));
			}
			return view;
		}
		@Override
		public int getCount() {
			return mArrayList.size();
		}
	}
	
	private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			POSITION = pos;
			// 当是投资宝数据项而非分周标题时
			if ((Integer)mArrayList.get(POSITION).get(TouZiBaoFragment.ITEM_TYPE) != ITEM_TYPE_CATEGORY) {
				// A logged-in user with an invalid account who taps row 1 is sent to the payment
				// tips. Every other data-row tap, including by a logged-out user, opens the
				// sections screen.
				if (pos == 1&&Account.getUserLoginStatus(getActivity())&&!Account.isValidAccount(getActivity())) {
					Intent intent = new Intent(getActivity(), AskUserPaymentTipsActivity.class);
					startActivity(intent);
				} else {
					Intent mintent = new Intent(getActivity(), TouZiBaoSectionsActivity.class);
					startActivity(mintent);
				}
			}
		}
	}
	
	// 无网络连接时执行, 回弹列表
	private class RestRefreshableListViewAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The 1.5 s pause keeps the refreshing header visible briefly before it springs
				// back and the no-network toast appears.
				Thread.sleep(1500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// 显示线程没有网络连接，线程结束,恢复头部原始状态
			Log.i(getClass().getName(), "没有网络连接，结束更新...");
			mListView.completeRefreshing();
			mTouZiBaoEvent.onEvent("请检查网络连接状况");
		}
	}
	
	// 当数据表中解析出新数据时 执行, 更新列表
	private class NewDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {
		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
			return getLatestTouZiBaoList();
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			// The list is rebuilt from the three headers and then refilled, so rows removed from
			// the database disappear from the view.
			mArrayList.clear();
			initArrayList();
			// Refresh completes after the loop, which also redraws the list, even when no rows are
			// returned. A null result from a failed read throws here.
			for (int i = 0; i < result.size(); i++) {
				if (result.get(i)==null) {
					continue;
				}
				HashMap<String,Object> map = result.get(i);
				addItem(map);
			}
			if (mListView != null) {
				mListView.completeRefreshing();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs on the task's background thread and polls the update flag every 50 ms until the
	 * broadcast receiver sets it. It then clears the flag so the next refresh waits again. It
	 * returns null if the wait or the read throws.
	 */
	private ArrayList<HashMap<String,Object>> getLatestTouZiBaoList() {
		ArrayList<HashMap<String,Object>> aList = null;
		try {
		  while (!update) {
			Thread.sleep(50);
		  }
		  update = false;
		  aList = readDataItemFromDatabase();
		  } catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}
	
	/**
	 * Loads records sorted by server_id and turns each kept one into a map with keys t_index, 星期
	 * and touzibao. Exceptions are logged and swallowed, so the caller gets whatever rows were
	 * collected before the failure, possibly none.
	 */
	private ArrayList<HashMap<String,Object>> readDataItemFromDatabase(){
		ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
		try {
			Log.d(getClass().getName(), "读数据库从中取出更新数据...");
			List<TouZiBao> results = DatabaseManager.getResultsForType(getActivity(), new TouZiBao(), "server_id", false);
			for (int i = 0; i < results.size(); i++) {
				TouZiBao tb = results.get(i);
				// 投资宝章节为空, 且不是第一条数据，首页无章节的移除出数据库
				if (i!=0&&(tb.sections==null||tb.sections.size()<=0)) {
					Dao<TouZiBao, Long> mDao=DatabaseManager.get_Dao(getActivity(), TouZiBao.class);
					mDao.delete(tb);
				} else {
					String t_index = tb.t_index;
					long server_id = tb.server_id;
					HashMap<String, Object> map = new HashMap<String,Object>();
					map.put("t_index", t_index);
					map.put("星期", Tool.getDayOfWeek_CHN(t_index));
					map.put("touzibao", tb);
					aList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}
	
}
