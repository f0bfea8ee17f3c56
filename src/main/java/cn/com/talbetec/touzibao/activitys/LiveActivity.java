/*
 * Shows the talk feed of one stock live session, the one selected by LivesFragment's static list
 * and POSITION, inside a titled activity frame. LiveFragment first fills mArrayList from the local
 * database, then fetches talks over HTTP GET: since-id requests from the first entry's id when the
 * user pulls down or every 10 seconds while the session is live, and max-id requests from the last
 * entry's id when the user pulls to the bottom. Each fetch runs in a NewDataTask whose background
 * step parses the JSON with Gson, saves each talk through ORMLite and returns maps that
 * onPostExecute prepends or appends. The doInBackgroundBusy flag lets only one such task run at a
 * time, and the adapter reads rows and count straight from mArrayList.
 */
package cn.com.talbetec.touzibao.activitys;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao.homepage.LivesFragment;
import cn.com.talbetec.touzibao.homepage.PhilRefreshableListView;
import cn.com.talbetec.touzibao.homepage.RefreshableListView;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Server;
import cn.com.talbetec.touzibao.models.event.TouZiBaoEvent;
import cn.com.talbetec.touzibao.models.event.TouZiBaoListener;
import cn.com.talbetec.touzibao.models.gson.live.GsonStockLiveSpecify;
import cn.com.talbetec.touzibao.models.gson.live.GsonTalk;
import cn.com.talbetec.touzibao.models.live.Live;
import cn.com.talbetec.touzibao.models.live.Talk;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.activity.R;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * Hides the title bar, inflates the shared frame layout, sets its title and places a new
 * LiveFragment in the fragment container.
 */
public class LiveActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, because the framework rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.global_fragment, null);
		TextView fragmentTitle = (TextView) view.findViewById(R.id.fragment_title);
		fragmentTitle.setText("股市直播");
		setContentView(view);
		Fragment newFragment = new LiveFragment();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.replace(R.id.fragment, newFragment).commit();
	}
	
	/**
	 * Declared static so the framework can recreate it without an enclosing activity instance;
	 * LivesFragment must hold a valid POSITION before this fragment is created.
	 */
	public static class LiveFragment extends Fragment {

		/**
		 * Created only while the session is live and null otherwise; only the polling thread sends
		 * to it.
		 */
		Handler mAutoRefreshHandler;

		/**
		 * Rows shown by the list, each a map keyed id, user_name, content, avatar and created_at;
		 * index 0 supplies the since-id and the last entry the max-id for requests.
		 */
		ArrayList<HashMap<String, Object>> mArrayList = null;

		/**
		 * Footer made visible while a NewDataTask runs and hidden when the task ends or there is
		 * no connection.
		 */
		View loadMoreView = null;

		PhilRefreshableListView mListView;

		TouZiBaoEvent mTouZiBaoEvent;

		// 标记是否有后台程序正在运行
		boolean doInBackgroundBusy = false;

		/**
		 * Most recently started NewDataTask, kept so onDestroy can cancel it.
		 */
		NewDataTask task = null;

		/**
		 * Session id copied from the selected LivesFragment row and passed to every request.
		 */
		long live_id = -1;

		/**
		 * True only for LIVE_STATUS_BEGIN; it keeps the polling loop alive, makes the adapter show
		 * relative times, and onDestroy clears it to end the loop.
		 */
		boolean isLive = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Cached talks are loaded before any network call, and the result is never null, which
			// the size checks in onStart and the listeners rely on.
			mArrayList = readDataFromDatabase();

			// The casts require a Long under id and an Integer under status in the shared map; any
			// other type throws ClassCastException.
			live_id = (Long) LivesFragment.mArrayList.get(LivesFragment.POSITION).get("id");
			int int_status = (Integer) LivesFragment.mArrayList.get(LivesFragment.POSITION).get("status");
			if (int_status == Live.LIVE_STATUS_BEGIN) {
				isLive = true;
			} else {
				isLive = false;
			}
			// A single toast is reused for every event message, so a new message replaces the text
			// instead of creating another toast.
			final Toast toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
			mTouZiBaoEvent = new TouZiBaoEvent();
			mTouZiBaoEvent.setListener(new TouZiBaoListener() {
				@Override
				public void onEvent(String message) {
					toast.setText(message);
					toast.show();
				}
			});
			// 如果直播中，启动更新触发器
			if (isLive) {
				// Built here on the main thread, so the handler is bound to the main looper and
				// loadHeadData runs where it may touch views and start AsyncTasks.
				mAutoRefreshHandler = new AutoRefreshHandler();
				// 10秒钟触发一次向服务器请求新数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d(this.getClass().getName(), "启动每隔10秒的更新触发器...");
						while (isLive) {
							try {
								// An interrupt is only logged; the loop ends only when isLive
								// turns false, and it may still send one message after that, which
								// AutoRefreshHandler ignores by rechecking isLive.
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mAutoRefreshHandler.sendEmptyMessage(MESSAGE_AUTO_UPDATE);
							Log.d(this.getClass().getName(), "发送更新要求");
						}
						Log.d(this.getClass().getName(), "触发器线程结束");
					}
				}).start();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			if (inflater == null) {
				inflater = getActivity().getLayoutInflater();
			}
			View view = inflater.inflate(R.layout.live_layout, null);
			// 标题布局控件填充
			TextView host_name = (TextView) view.findViewById(R.id.host_name);
			TextView titleView = (TextView) view.findViewById(R.id.title);
			TextView statusView = (TextView) view.findViewById(R.id.status);
			TextView timeView = (TextView) view.findViewById(R.id.time);
			// Header fields come from the same shared row that onCreate read.
			HashMap<String, Object> map = LivesFragment.mArrayList.get(LivesFragment.POSITION);
			String title = map.get("title").toString();
			titleView.setText(title);
			host_name.setText(map.get("user_name").toString());
			String str_status = null;
			int int_status = (Integer) map.get("status");
			// A status outside the three known values leaves the text null; only the running state
			// gets the highlighted background and white text.
			if (int_status == Live.LIVE_STATUS_PREPARE)
				str_status = "未开始";
			if (int_status == Live.LIVE_STATUS_BEGIN) {
				str_status = " 正在进行 ";
				statusView.setBackgroundResource(R.drawable.corner_shape_2);
				statusView.setTextColor(Color.WHITE);
			}
			if (int_status == Live.LIVE_STATUS_FINISH)
				str_status = "已结束";
			statusView.setText(str_status);
			long start_at = (Long) map.get("start_at");
			long end_at = (Long) map.get("end_at");
			String str_start_at = Tool.formatTimeInMillis(start_at);
			String str_end_at = Tool.formatTimeInMillis(end_at);
			// Only the last five characters of the formatted end time are shown after the full
			// start time.
			str_end_at = str_end_at.substring(str_end_at.length() - 5);
			timeView.setText("时间:" + str_start_at + " - " + str_end_at);
			mListView = (PhilRefreshableListView) view.findViewById(R.id.refreshable_listView);
			// Head tip shows the time stored by the last fetch that returned talks.
			mListView.setHeadTips(Tool.getUserLatestUpdateLiveShowTime(getActivity()));
			ListViewArrayAdapter mArrayAdapter = new ListViewArrayAdapter(getActivity(), R.layout.talk_item);
			loadMoreView = inflater.inflate(R.layout.load_more, null);
			// The footer is added before setAdapter, which older ListView versions require.
			mListView.addFooterView(loadMoreView);
			mListView.setFooterDividersEnabled(false);
			mListView.setAdapter(mArrayAdapter);
			mListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
				@Override
				public void onRefresh(RefreshableListView listView) {
					// Pull-down and the 10-second poll share loadHeadData, so both obey the same
					// offline and busy checks.
					loadHeadData();
				}
			});
			mListView.setOnPullToBottomListener(new PhilRefreshableListView.OnPullDownToBottomListener() {
				@Override
				public void onPulltoBottom() {
					// 无网络连接
					if (!Tool.isConnect(getActivity())) {
						mListView.completeRefreshing();
						loadMoreView.setVisibility(View.GONE);
						mTouZiBaoEvent.onEvent("请检查网络连接状况");
					}
					// 后台程序有在运行中，本次请求不被处理
					else if (doInBackgroundBusy) {
						Log.d(this.getClass().getName(), "正在忙，后台请求不接受!");
					}
					// 向服务器请求
					else {
						// The max-id request uses the last entry's id, or 0 when the list is
						// empty; its results are appended.
						long id = 0;
						if (mArrayList.size() > 0) {
							id = (Long) mArrayList.get(mArrayList.size() - 1).get("id");
						}
						task = new NewDataTask(live_id, id, true);
						task.execute();
					}
				}
			}, mListView);
			return view;
		}

		/**
		 * 启动更新listview头部的数据处理请求。
		 */
		final void loadHeadData() {
			// 无网络连接，将终止请求
			if (!Tool.isConnect(getActivity())) {
				// When offline, the refresh state is reset after
				// RestRefreshableListViewAsyncTask's delay instead of inside the refresh callback.
				new RestRefreshableListViewAsyncTask().execute();
			}
			// 后台程序有在运行中，本次请求不被处理
			else if (doInBackgroundBusy) {
				Log.d(this.getClass().getName(), "后台正在忙，请求被终止");
			}
			// 后台没有任何运行程序，本次请求将被接受并处理
			else {
				// The since-id request uses the first entry's id, or 0 when the list is empty,
				// matching the first load in onStart; its results are prepended.
				long id = 0;
				if (mArrayList.size() > 0) {
					id = (Long) mArrayList.get(0).get("id");
				}
				task = new NewDataTask(live_id, id, false);
				task.execute();
			}
		}

		/**
		 * 更新数据用的任务
		 * 
		 */
		class NewDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

			private long stock_live_id = -1;

			private long id = -1;

			/**
			 * Chooses the request URL in stock_live_show and whether onPostExecute appends (true)
			 * or prepends (false) the results.
			 */
			private boolean isMaxId = false;

			/**
			 * 构造器
			 * 
			 * @param stock_live_id
			 * @param id
			 * @param isMaxId
			 */
			public NewDataTask(long stock_live_id, long id, boolean isMaxId) {
				this.stock_live_id = stock_live_id;
				this.id = id;
				this.isMaxId = isMaxId;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// This flag is set when the task is queued and cleared in onPostExecute. While it is
				// true, new refresh and load-more requests are dropped.
				doInBackgroundBusy = true;
				loadMoreView.setVisibility(View.VISIBLE);
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				Log.d(this.getClass().getName(), "开始后台线程操作...");
				return stock_live_show(stock_live_id, id, isMaxId);
			}

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				// Null means a timeout, a failed, empty or unparsable reply, or no talks. The views
				// are reset and nothing is added.
				if (result == null) {
					mListView.completeRefreshing();
					loadMoreView.setVisibility(View.GONE);
					super.onPostExecute(result);
					doInBackgroundBusy = false;
					Log.d(this.getClass().getName(), "后台线程操作完成");
				} else {
					// The update time is stored only when talks actually arrived.
					Tool.setUserLatestUpdateLiveShowTime(getActivity(), System.currentTimeMillis());
					// 根据请求id旧于或新于现在最大或最小id，分别添加到列表后或前面
					if (isMaxId) {
						// Appends the talks in reply order and skips null entries.
						for (int i = 0; i < result.size(); i++) {
							if (result.get(i) != null) {
								HashMap<String, Object> map = result.get(i);
								mArrayList.add(map);
							}
						}
					} else {
						// Walking backwards and inserting each entry at 0 keeps the reply order at
						// the top; with list [A, B] and result [X, Y], Y gives [Y, A, B], then X
						// gives [X, Y, A, B].
						int cnt = result.size();
						while (--cnt >= 0) {
							HashMap<String, Object> map = result.get(cnt);
							mArrayList.add(0, map);
						}
					}
					long time = Tool.getUserLatestUpdateLiveShowTime(getActivity());
					mListView.setHeadTips(time);
					mListView.completeRefreshing();
					loadMoreView.setVisibility(View.GONE);
					Log.d(this.getClass().getName(), "后台线程操作完成");
					super.onPostExecute(result);
					// Clearing the flag last lets the next refresh, load-more or poll start a new
					// task.
					doInBackgroundBusy = false;
				}
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// The network is queried at start only when the cache was empty, using a since-id
			// request with id 0.
			if (mArrayList.size() < 1 && Tool.isConnect(getActivity())) {
				task = new NewDataTask(live_id, 0, false);
				task.execute();
			}
			// When offline no task will run to hide the footer, so it is hidden here.
			if (!Tool.isConnect(getActivity())) {
				loadMoreView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// cancel(true) may interrupt the blocking request, and a cancelled task skips
			// onPostExecute; clearing isLive then stops the polling loop.
			if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
			isLive = false;
		}

		/**
		 * 异步任务，用以处理listview由于网络不可用时，处理重置listview状态的任务
		 * 
		 * 
		 */
		private class RestRefreshableListViewAsyncTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The wait happens on a background thread, and onPostExecute runs on the main
					// thread to reset the list and show the message.
					Thread.sleep(1500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void p) {
				Log.i(this.getClass().getName(), "没有网络连接，结束更新...");
				mListView.completeRefreshing();
				loadMoreView.setVisibility(View.GONE);
				mTouZiBaoEvent.onEvent("请检查网络连接状况");
			}
		}

		/**
		 * 列表内容数据填充适配器
		 * 
		 */
		private class ListViewArrayAdapter extends ArrayAdapter {

			/**
			 * Layout resource for each row, also used as the tag key for the ViewHolder.
			 */
			private int resourceId;

			private LayoutInflater inflater;

			/**
			 * No items are passed to ArrayAdapter; getView and getCount take everything from
			 * mArrayList.
			 */
			public ListViewArrayAdapter(Context context, int resourceId) {
				super(context, resourceId);
				this.resourceId = resourceId;
				if (inflater == null) {
					inflater = getActivity().getLayoutInflater();
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ViewHolder holder = null;
				// A new row's child views are looked up once and cached in a ViewHolder; recycled
				// rows read it back under the same key.
				if (convertView == null) {
					convertView = inflater.inflate(resourceId, null);
					ImageView img = (ImageView) convertView.findViewById(R.id.talkImageView);
					img.setImageResource(R.drawable.avatar_logo);
					TextView content = (TextView) convertView.findViewById(R.id.talkContentTextView);
					TextView time = (TextView) convertView.findViewById(R.id.talkTimeTextView);
					holder = new ViewHolder();
					holder.img = img;
					holder.content = content;
					holder.time = time;
					convertView.setTag(resourceId, holder);
				} else {
					holder = (ViewHolder) convertView.getTag(resourceId);
				}

				// Reads mArrayList directly, so position stays valid only while getCount reports
				// that same list's size.
				HashMap<String, Object> map = mArrayList.get(position);
				String content = map.get("content").toString();
				// Talk content is rendered as HTML.
				holder.content.setText(Html.fromHtml(content));
				// A live session shows the gap between now and created_at, while other sessions
				// show the formatted creation time.
				if (isLive) {
					holder.time.setText(Tool.getTimeGap(System.currentTimeMillis(), (Long) map.get("created_at")));
				} else {
					holder.time.setText(Tool.formatTimeInMillis((Long) map.get("created_at")));
				}
				return convertView;
			}

			private class ViewHolder {
				public ImageView img;
				public TextView content;
				public TextView time;
			}

			@Override
			public int getCount() {
				// The count comes from mArrayList because the ArrayAdapter's own storage stays
				// empty.
				return mArrayList.size();
			}
		}

		// 更新的消息
		private final int MESSAGE_AUTO_UPDATE = 101;

		/**
		 * Runs on the main looper and turns each poll message into loadHeadData while the session
		 * is still live.
		 */
		private class AutoRefreshHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_AUTO_UPDATE:
					Log.d(this.getClass().getName(), "触发更新操作...");
					// Rechecks isLive because the polling thread can send one last message after
					// onDestroy.
					if (isLive) {
						loadHeadData();
					}
					break;
				default:
					break;
				}
			}
		}

		/**
		 * 提取股市直播数据
		 * 
		 * @param stock_live_id
		 * @param id
		 * @param isMaxId
		 * @return
		 */
		private ArrayList<HashMap<String, Object>> stock_live_show(long stock_live_id, long id, boolean isMaxId) {

			// Returns null on a timeout, a non-200 status, any other exception or when the reply has
			// no talks, so the update time is recorded only for talks that arrived.
			ArrayList<HashMap<String, Object>> al = null;

			try {
				// Runs on NewDataTask's background thread; any early return discards the list
				// being built.
				al = new ArrayList<HashMap<String, Object>>();
				HttpClient httpclient = DataService.getHttpClientInstance();
				HttpGet request;
				// 根据是否更新列表头部或底部分别建立不同的请求URL
				if (isMaxId) {
					// Both URLs use the same session id; only the id bound differs, chosen by
					// isMaxId.
					request = new HttpGet(Server.makeSpecifyStockLiveShowURLforMaxId(stock_live_id, id));
				} else {
					request = new HttpGet(Server.makeSpecifyStockLiveShowURLforSinceId(stock_live_id, id));
				}
				Log.d("stock_live_show()", String.valueOf(request.getURI()));
				// Blocking network call, which is why this method runs only inside doInBackground.
				HttpResponse httpResponse = httpclient.execute(request);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String respStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					Gson gson = new Gson();
					// An empty reply or missing fields yield null here or below, and the method
					// returns null.
					GsonStockLiveSpecify gSpecify = gson.fromJson(respStr, GsonStockLiveSpecify.class);
					if (gSpecify == null)
						return null;
					GsonTalk[] talks = gSpecify.live.talks;
					if (talks == null)
						return null;
					if (talks.length < 1)
						return null;
					// The DAO is fetched only once the reply holds at least one talk.
					Dao<Talk, Integer> talk_dao = DatabaseManager.get_Dao(getActivity(), Talk.class);

					for (int i = 0; i < talks.length; i++) {
						// 封装服务器返回的新数据
						HashMap<String, Object> map = new HashMap<String, Object>();
						Talk talk = new Talk();
						GsonTalk gTalk = talks[i];
						// Same keys as readDataFromDatabase, so cached and fetched rows render
						// alike.
						map.put("id", gTalk.id);
						map.put("user_name", gTalk.user_name);
						map.put("content", gTalk.content);
						map.put("avatar", gTalk.avatar);
						map.put("created_at", gTalk.created_at);
						// 传给listview数据
						al.add(map);
						// 更新数据库
						talk.live_id = gSpecify.live.id;
						talk.server_id = gTalk.id;
						talk.user_name = gTalk.user_name;
						talk.content = gTalk.content;
						talk.avatar = gTalk.avatar;
						talk.created_at = gTalk.created_at;
						// ORMLite's createOrUpdate inserts the row or updates it, depending on
						// whether the entity's id already exists.
						talk_dao.createOrUpdate(talk);
					}
				} else {
					// The error body is read only for the log.
					String str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					Log.d(this.getClass().getName(), str);
					return null;
				}
			} catch (SocketTimeoutException e) {
				mTouZiBaoEvent.onEvent("网络连接超时，请重试");
				return null;
			} catch (ConnectTimeoutException e) {
				mTouZiBaoEvent.onEvent("网络连接超时，请重试");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return al;
		}

		/**
		 * 从数据库初始化数据
		 * 
		 * @return
		 */
		private ArrayList<HashMap<String, Object>> readDataFromDatabase() {

			ArrayList<HashMap<String, Object>> al = null;

			try {
				al = new ArrayList<HashMap<String, Object>>();
				Dao<Talk, Long> mTalkDao = DatabaseManager.get_Dao(getActivity(), Talk.class);
				// 按主订数据降序查询
				QueryBuilder<Talk, Long> mTalkQueryBuilder = mTalkDao.queryBuilder();
				// Sorts by the table's own id column in descending order and filters on the
				// selected session's id, while the maps expose server_id under the id key.
				mTalkQueryBuilder.orderBy("id", false);
				mTalkQueryBuilder.where().eq("live_id", LivesFragment.mArrayList.get(LivesFragment.POSITION).get("id"));
				PreparedQuery<Talk> pq = mTalkQueryBuilder.prepare();
				List<Talk> results = mTalkDao.query(pq);

				for (int i = 0; i < results.size(); i++) {
					Talk talk = results.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", talk.server_id);
					map.put("user_name", talk.user_name);
					map.put("content", talk.content);
					map.put("avatar", talk.avatar);
					map.put("created_at", talk.created_at);
					al.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return al;
		}
	}
}
