/*
 * Shows live sessions from the static mArrayList, whose maps carry id, title, status, user_name,
 * start_at and end_at. onCreate fills it from the local database, and onStart fetches the newest
 * entries when it is empty. A pull-down asks the server for entries after the top id, and reaching
 * the bottom asks for entries up to the bottom id. Each fetch runs as a NewDataTask: stock_lives
 * downloads, parses and stores entries off the UI thread, then onPostExecute merges the maps into
 * mArrayList and clears doInBackgroundBusy. The adapter reads mArrayList directly.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao.activitys.LiveActivity;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Server;
import cn.com.talbetec.touzibao.models.event.TouZiBaoEvent;
import cn.com.talbetec.touzibao.models.event.TouZiBaoListener;
import cn.com.talbetec.touzibao.models.gson.live.GsonStockLives;
import cn.com.talbetec.touzibao.models.live.Live;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.activity.R;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class LivesFragment extends Fragment {
	private PhilRefreshableListView mListView = null;
	private NewDataTask task = null;// 对listview数据做修改操作的类
	private boolean doInBackgroundBusy = false;// doInBackground正在处理任务的标记
	private View loadMoreView = null;// 加载更多按钮

	/**
	 * Its listener shows the shared Toast, so every user message in this fragment goes through
	 * onEvent.
	 */
	private TouZiBaoEvent mTouZiBaoEvent = null;

	/**
	 * Static so other classes can reach it; index i holds the data for list row i.
	 */
	public static ArrayList<HashMap<String, Object>> mArrayList = null;
	public static int POSITION = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArrayList = readDataFromDatabase();

		// One Toast is reused, so a new message replaces the text of the previous one instead of
		// queuing another toast.
		final Toast toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		mTouZiBaoEvent = new TouZiBaoEvent();
		mTouZiBaoEvent.setListener(new TouZiBaoListener() {
			@Override
			public void onEvent(String message) {
				toast.setText(message);
				toast.show();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (LivesFragment.mArrayList.size() < 1 && this.doInBackgroundBusy == false) {// 先连接数据库查数据，如果列表没有数据，并且后台响应是空闲的，才开始请求数据。
			if (Tool.isConnect(getActivity())) {
				this.task = new NewDataTask(0, false);
				this.task.execute(); // 查询最新的数据
			}
		}
		// loadMoreView is created in onCreateView, which the lifecycle runs before onStart; when
		// offline, the load-more footer is hidden.
		if (!Tool.isConnect(getActivity())) {
			loadMoreView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.task != null
				&& this.task.getStatus() == AsyncTask.Status.RUNNING) {// 强制销毁task
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a running
			// fetch no longer touches this fragment's views.
			this.task.cancel(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fallback inflater is used only for the footer; the outer layout is inflated through
		// LayoutInflater.from.
		LayoutInflater layoutInflater = inflater;
		if (layoutInflater == null) {
			layoutInflater = getActivity().getLayoutInflater();
		}
		// 加载外层的复合列表，并且添加headder
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.refreshable_list_view, null);
		mListView = (PhilRefreshableListView) view
				.findViewById(R.id.refreshable_listView);

		// 设置headder显示最后升级的时间
		long time = Tool.getUserLatestUpdateLivesTime(getActivity());
		// Shows the time stored by stock_lives after its last fetch that parsed at least one
		// entry.
		mListView.setHeadTips(time);

		// 设置底部加载更多按钮
		loadMoreView = layoutInflater.inflate(R.layout.load_more, null);
		// The footer row takes no clicks, since it is no live entry.
		mListView.addFooterView(loadMoreView, null, false);
		mListView.setFooterDividersEnabled(false);// 去掉底部loadMore默认带的分割线

		// 设置adapter
		mListView.setAdapter(new ListViewAdapter(getActivity(),
				R.layout.lives_list_item));

		mListView.setOnItemClickListener(new ListViewOnItemClickListener());// 设置ListView的选择事件

		/** 设置下拉刷新监听 */
		mListView
				.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
					@Override
					public void onRefresh(RefreshableListView listView) {

						boolean isConnect = Tool
								.isConnect(getActivity());
						if (isConnect == false) {// 无网模式，显示一个定时器效果
							// When offline no request is sent; the helper task closes the
							// pull-down after a pause and shows the network message.
							new RestRefreshableListViewAsyncTask()
									.execute();// 重置ListView
							return;
						}

						if (doInBackgroundBusy == true) {// 正在忙着二话不说就返回
							Log.d(getClass().getName(), "后台正在忙，请求被终止");
							return;
						}

						// Index 0 is the top row, where newer results get prepended; its id is
						// sent as the since id, and 0 is sent for an empty list.
						long id = 0;
						if (mArrayList.size() > 0) {
							id = (Long) mArrayList.get(0).get("id");
						}
						task = new NewDataTask(id, false);
						task.execute(); // 查询最新数据
					}
				});

		/** 设置滑动到底部监听 */
		mListView
				.setOnPullToBottomListener(
						new PhilRefreshableListView.OnPullDownToBottomListener() {
							@Override
							public void onPulltoBottom() {
								boolean isConnect = Tool
										.isConnect(getActivity());
								if (isConnect == false) {
									mListView.completeRefreshing();
									loadMoreView.setVisibility(View.GONE);
									mTouZiBaoEvent.onEvent("请检查网络连接状况");
									return;
								}

								if (doInBackgroundBusy == true) {// 正在忙着二话不说就返回
									Log.d(getClass().getName(), "后台正在忙，请求被终止");
									return;
								}

								long id = 0;
								if (mArrayList.size() > 0) {
									// The bottom row's id becomes the max id, so the server
									// returns entries at or below it, and these are appended.
									id = (Long) mArrayList
											.get(mArrayList.size() - 1)
											.get("id");
								}
								task = new NewDataTask(id, true);
								task.execute(); // 查询最旧数据
							}
						}, mListView);

		return view;
	}

	/**
	 * Turns each stored Live into the same map shape stock_lives builds, with server_id under
	 * "id"; if the query throws, the maps built so far are returned.
	 */
	private ArrayList<HashMap<String, Object>> readDataFromDatabase() {
		ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
		try {
			List<Live> results = DatabaseManager.getResultsForType(
					getActivity(), new Live(),
					"id", false);
			for (int i = 0; i < results.size(); i++) {
				Live live = results.get(i);
				long server_id = live.server_id;
				int status = live.status;
				long start_at = live.start_at;
				long end_at = live.end_at;
				String title = live.title;
				String user_name = live.user_name;
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", server_id);
				map.put("title", title);
				map.put("status", status);// 1 直播中，2 已结束
				map.put("user_name", user_name);
				map.put("start_at", start_at);
				map.put("end_at", end_at);

				aList.add(map);
			}
			return aList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}

	/**
	 * 访问服务器，请求直播数据
	 * 
	 * @param id
	 *            开始获取记录的ID
	 * @param isMaxId
	 *            true ： <=id ，false:since<id
	 * @return 直播数据列表
	 */
	private ArrayList<HashMap<String, Object>> stock_lives(long id, boolean isMaxId) {
		// Returns null on a timeout or when the body parses to no entries, which onPostExecute
		// treats as no change; returns the list, possibly empty or partial, on a non-200 status or
		// any other exception.
		ArrayList<HashMap<String, Object>> al = null;
		try {
			al = new ArrayList<HashMap<String, Object>>();

			HttpClient httpclient = DataService.getHttpClientInstance();
			HttpGet request = null;

			if (isMaxId) {
				request = new HttpGet(
						Server.makeSpecifyStockLivesURLforMaxId(id));
			} else {
				request = new HttpGet(
						Server.makeSpecifyStockLivesURLforSinceId(id));
			}
			Log.d("stock_lives()", "" + request.getURI());
			HttpResponse httpResponse = httpclient.execute(request);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// Only a 200 response is parsed and stored; any other status logs the body and yields
			// an empty list.
			if (statusCode == 200) {
				String respStr = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				/** 用Gson解释返回的json数据 */
				Gson gson = new Gson();
				GsonStockLives gLives = gson.fromJson(respStr,
						GsonStockLives.class);

				if (gLives == null) {
					return null;
				}

				GsonStockLives.GsonLive[] lives = gLives.lives;
				if (lives == null) {
					Log.d(getClass().getName(), "服务器返回空数据，返回:" + lives);
					return null;
				}

				if (lives.length < 1) {
					return null;
				}

				// Each entry becomes both a map for the caller and a Live row passed to
				// createOrUpdate; if a write throws, the generic catch returns the maps added so
				// far.
				Dao<Live, Integer> live_dao = DatabaseManager.get_Dao(getActivity(), Live.class);

				for (int i = 0; i < lives.length; i++) {
					Live live = new Live();
					GsonStockLives.GsonLive gLive = lives[i];

					/** 封装返回值 ArrayList<HashMap> */
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", gLive.id);
					map.put("title", gLive.title);
					map.put("status", gLive.status);// 1 直播中，2 已结束
					map.put("user_name", gLive.user_name);
					map.put("start_at", gLive.start_at);
					map.put("end_at", gLive.end_at);

					al.add(map);

					/** 存入数据库 */
					live.title = gLive.title;
					live.server_id = gLive.id;
					live.status = gLive.status;
					live.image = gLive.image;
					live.type = gLive.type;
					live.user_name = gLive.user_name;
					live.start_at = gLive.start_at;
					live.end_at = gLive.end_at;
					live_dao.createOrUpdate(live);
				}
				// The update time is stored only after every entry is written, so the header tip
				// changes only after a full pass.
				Tool.setUserLatestUpdateLivesTime(getActivity(),
						System.currentTimeMillis());
				Log.d(getClass().getName(), "后台线程数据操作完成");
			} else {
				Log.d(getClass().getName(), EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8"));
				return al;
			}
		}catch (SocketTimeoutException e) {
			this.mTouZiBaoEvent.onEvent("网络连接超时，请重试");
			return null;
		} catch (ConnectTimeoutException e) {
			this.mTouZiBaoEvent.onEvent("网络连接超时，请重试");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return al;
		}
		return al;
	}

	/**
	 * 更新数据库中直播的状态
	 * 
	 * @param live_id
	 *            live表中服务的的id
	 * @param status
	 *            状态，1 直播中，2 已结束
	 */
	private void updateDatabaseLiveStatus(long live_id, int status) {
		Dao<Live, Integer> live_dao = DatabaseManager.get_Dao(getActivity(), Live.class);
		try {
			// Looks up rows whose "id" column equals the value from the map's "id" key and takes
			// the first match.
			Live live = live_dao.queryForEq("id", live_id).get(0);
			live.status = status;
			live_dao.update(live);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The ArrayAdapter base is given no items; getCount and getView use the static mArrayList
	 * instead.
	 */
	private class ListViewAdapter extends ArrayAdapter<Object> {
		private int resourceId;
		private LayoutInflater inflater;

		public ListViewAdapter(Context context, int resourceId) {
			super(context, resourceId);
			this.resourceId = resourceId;
		}

		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;
			if (inflater == null) {
				inflater = getActivity().getLayoutInflater();
			}
			if (convertView == null) {
				convertView = inflater.inflate(resourceId, null);

				TextView titleView = null;
				TextView ongingView = null;
				TextView timeView = null;
				titleView = (TextView) convertView.findViewById(R.id.title);
				ongingView = (TextView) convertView.findViewById(R.id.onging);
				timeView = (TextView) convertView.findViewById(R.id.time);

				viewholder = new ViewHolder();
				viewholder.titleView = titleView;
				viewholder.ongingView = ongingView;
				viewholder.timeView = timeView;

				// The layout id serves as the tag key, which Android requires to be a resource id;
				// the holder avoids repeating findViewById on recycled rows.
				convertView.setTag(resourceId, viewholder);// 以布局id为key保存ViewHolder
			} else {
				viewholder = (ViewHolder) convertView.getTag(resourceId);
			}

			HashMap<String, Object> map = mArrayList.get(position);
			String title = map.get("title").toString();
			viewholder.titleView.setText(title);

			int int_status = (Integer) map.get("status");
			long end_at = (Long) map.get("end_at");
			boolean onging = false;
			// A live marked begun whose end_at lies before now is shown as ended and rewritten as
			// finished in both the database and the map, so later draws and reloads agree; for
			// example, an end_at one minute ago flips to finished the next time the row is drawn.
			if (int_status == Live.LIVE_STATUS_BEGIN) {// live中是直播中，但是end_at小于系统时间
				if (end_at < System.currentTimeMillis()) {
					onging = false;
					// 更新数据库
					updateDatabaseLiveStatus((Long) map.get("id"), Live.LIVE_STATUS_FINISH);
					// 更新内存
					map.put("status", Live.LIVE_STATUS_FINISH);
				} else {
					onging = true;
				}
			}

			long start_at = (Long) map.get("start_at");
			String str_start_at = null;
			String str_end_at = null;
			if (onging) {
				str_start_at = Tool.formatTimeInMillis(start_at);
				// Keeps only the last five characters of each formatted time, placed after the
				// weekday from getDayOfWeek_CHN.
				str_start_at = str_start_at.substring(str_start_at.length() - 5);

				str_end_at = Tool.formatTimeInMillis(end_at);
				str_end_at = str_end_at.substring(str_end_at.length() - 5);

				viewholder.timeView.setText(Tool.getDayOfWeek_CHN(start_at)
						+ " " + str_start_at + " - " + str_end_at);

				viewholder.ongingView.setVisibility(View.VISIBLE);
				viewholder.ongingView.setText("正在进行");
			} else {
				// Any status other than begun, including an expiry just detected above, shows the
				// weekday with the ended text and hides the ongoing label.
				viewholder.timeView.setText(Tool.getDayOfWeek_CHN(start_at)
						+ " " + "已结束");
				viewholder.ongingView.setText("");
				viewholder.ongingView.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView titleView;
			TextView ongingView;
			TextView timeView;
		}
	}

	/**
	 * ListView的选择事件
	 */
	private class ListViewOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LivesFragment.POSITION = position;
			Intent intent = new Intent(getActivity(), LiveActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 更新内存数据显示及存入数据库的后台任务
	 */
	private class NewDataTask extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {
		/**
		 * id is the since id when isMaxId is false and the max id when it is true, matching
		 * stock_lives.
		 */
		private long id = -1;
		private boolean isMaxId = false;

		public NewDataTask(long id, boolean isMaxId) {
			super();
			this.id = id;
			this.isMaxId = isMaxId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is set when the task is queued and cleared in onPostExecute, so a request
			// made in between is dropped by the busy checks.
			doInBackgroundBusy = true;
			loadMoreView.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				Void... params) {
			Log.d(getClass().getName(), "后台开始处理请求");
			return stock_lives(id, isMaxId);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			// A null result leaves mArrayList and the header time unchanged; only the progress
			// views are closed and the busy flag cleared.
			if (result == null) {
				mListView.completeRefreshing();
				loadMoreView.setVisibility(View.GONE);
				super.onPostExecute(result);
				doInBackgroundBusy = false;
				return;
			}

			// Older entries go to the end in server order, skipping null slots.
			if (isMaxId) {// 请求老数据
				for (int i = 0; i < result.size(); i++) {
					if (result.get(i) == null) {
						continue;
					}
					HashMap<String, Object> map = result.get(i);
					LivesFragment.mArrayList.add(map);
				}
			} else {// 请求新数据
				// Iterating backwards and inserting at 0 keeps server order at the top: result [a,
				// b, c] inserts c, then b, then a, giving [a, b, c, ...old].
				for (int i = result.size(); --i >= 0;) {
					HashMap<String, Object> map = result.get(i);
					LivesFragment.mArrayList.add(0, map);
				}
			}

			// Rereads the stored time rather than using now, since stock_lives saves it only after
			// a full write pass.
			long time = Tool.getUserLatestUpdateLivesTime(getActivity());
			mListView.setHeadTips(time);
			loadMoreView.setVisibility(View.GONE);

			mListView.completeRefreshing();
			super.onPostExecute(result);
			// Cleared last, after the list and views are updated, so the next refresh or bottom
			// pull is accepted only once this result is merged.
			doInBackgroundBusy = false;
		}
	}

	/** 在异步类里休息1.5秒，然后执行回调，完成下拉刷新失败事件 */
	private class RestRefreshableListViewAsyncTask extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The 1.5 second sleep runs off the UI thread, so the pull-down animation stays
				// visible briefly before onPostExecute closes it.
				Thread.sleep(1500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListView.completeRefreshing();
			loadMoreView.setVisibility(View.GONE);
			mTouZiBaoEvent.onEvent("请检查网络连接状况");
		}
	}
}
