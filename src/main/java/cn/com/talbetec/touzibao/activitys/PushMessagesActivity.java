/*
 * Shows a screen of push messages: the activity inflates a shared fragment layout, sets its title
 * and swaps in MessagesFragment, whose list loads pages of ten messages from the server. A load
 * starts from onStart when the list is empty, or from a pull to the list's bottom, which passes
 * the last row's id as max_id to fetch the next page. Each load runs in a NewDataTask: its
 * background step calls push_messages for the HTTP GET and JSON parsing, and its onPostExecute
 * appends rows to mArrayList. The adapter reads mArrayList directly, so that list is the row store
 * shared by the task and the views. Network errors and empty pages show as toasts through
 * mTouZiBaoEvent.
 */
package cn.com.talbetec.touzibao.activitys;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao.homepage.PullDownToBottomLoadMoreListView;
import cn.com.talbetec.touzibao.models.Server;
import cn.com.talbetec.touzibao.models.event.TouZiBaoEvent;
import cn.com.talbetec.touzibao.models.event.TouZiBaoListener;
import cn.com.talbetec.touzibao.models.gson.pushmessages.GsonPushMessage;
import cn.com.talbetec.touzibao.models.gson.pushmessages.GsonPushMessages;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.activity.R;

import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class PushMessagesActivity extends FragmentActivity {
	
	//推送消息列表
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Must come before setContentView below, because Android rejects a window feature
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.global_fragment, null);
		
		TextView title = (TextView) view.findViewById(R.id.fragment_title);
		title.setText("消息推送");
		
		setContentView(view);
		
		Fragment newFragment = new MessagesFragment();
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Unlike add, replace removes any fragment already in the container, including one
		// restored after recreation, so only the new MessagesFragment remains.
		ft.replace(R.id.fragment, newFragment).commit();
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode){
		// Back finishes the activity here and returns true, so the default handling does not also
		// run.
		case KeyEvent.KEYCODE_BACK://返回按钮
			finish(); //结束Acitivity
			return true;
		default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 消息推送数据展示Fragment
	 */
	public static class MessagesFragment extends Fragment{
		private PullDownToBottomLoadMoreListView mListView;
		TouZiBaoEvent mTouZiBaoEvent;
		/**
		 * Each map holds the five PUSH_MESSAGE_* keys filled in push_messages; onPostExecute
		 * appends to this list and the adapter reads from it.
		 */
		ArrayList<HashMap<String, Object>> mArrayList = null;
		/**
		 * Created in onCreateView, which the fragment lifecycle runs before onStart, so onStart
		 * can use it.
		 */
		View loadMoreView = null;
		ArrayAdapter mArrayAdapter = null;
		/**
		 * Set in onPreExecute, when the task is queued, and cleared in onPostExecute; it guards only
		 * the pull-to-bottom path, not onStart.
		 */
		boolean doInBackgroundBusy = false;
		/**
		 * Latest load started, kept so onDestroy can cancel it.
		 */
		NewDataTask task = null;
		
		private final String PUSH_MESSAGE_ID = "id";
		private final String PUSH_MESSAGE_TITLE = "title";
		private final String PUSH_MESSAGE_CONTENT = "content";
		private final String PUSH_MESSAGE_MESSAGE_ID = "message_id";
		private final String PUSH_MESSAGE_CREATE_AT = "created_at";
		/**
		 * Page size used for both the first load and each pull to bottom.
		 */
		private final int PUSHU_MESSAGE_COUNT = 10;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mArrayList = new ArrayList<HashMap<String,Object>>();
			
			// One Toast is reused for every message, so new text replaces the shown text instead
			// of queuing another toast.
			final Toast toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
			mTouZiBaoEvent = new TouZiBaoEvent();
			mTouZiBaoEvent.setListener(
				new TouZiBaoListener() {			
					@Override
					public void onEvent(String string) {
						toast.setText(string);
						toast.show();						
					}
				}
			);		
		}
		
		@Override
		public void onStart() {
			super.onStart();
			//载入新的数据
			if (mArrayList.size() < 1 && Tool.isConnect(getActivity())) {
				task = new NewDataTask(PUSHU_MESSAGE_COUNT, -1);
				task.execute();
			}
			// Hides the footer and warns when offline, whether or not rows are already shown.
			if (!Tool.isConnect(getActivity())) {
				loadMoreView.setVisibility(View.GONE);
				mTouZiBaoEvent.onEvent("请检查网络连接状况");
			}
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Only a RUNNING task is cancelled; AsyncTask then skips onPostExecute, so no rows are
			// appended after the fragment is gone.
			if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			LayoutInflater layoutInflater = null;
			// The framework normally passes an inflater; the activity's own inflater is the
			// fallback.
			if (inflater == null) {
				layoutInflater = getActivity().getLayoutInflater();
			} else {
				layoutInflater = inflater;
			}

			mListView = new PullDownToBottomLoadMoreListView(getActivity());
			mArrayAdapter = new ListViewArrayAdapter(getActivity(), R.layout.pushmessage_listview_item);
			
			loadMoreView = layoutInflater.inflate(R.layout.load_more, null);
			// The footer is added before setAdapter, which older ListView versions require.
			mListView.addFooterView(loadMoreView);
			mListView.setFooterDividersEnabled(false);
			
			//隐藏loadMoreView
			loadMoreView.setVisibility(View.GONE);
			//添加布局			
			mListView.setAdapter(mArrayAdapter);
			//查询更多数据
			mListView.setOnPullToBottomListener(
					new PullDownToBottomLoadMoreListView.OnPullDownToBottomListener() {
						
						@Override
						public void onPulltoBottom() {
							if (Tool.isConnect(getActivity())) {								
								loadMoreView.setVisibility(View.VISIBLE);
								
								// A pull during a load only logs, so this path never starts two
								// page loads at once.
								if (doInBackgroundBusy) {
									Log.d(getClass().getName(), "正在忙，后台请求不接受!");
								} else {
									// With rows present, the next page is keyed by the last row's
									// id. For example, if the last id is 57, the request asks for
									// 10 messages with max_id 57; an empty list keeps -1 and asks
									// for the first page.
									long id = -1;
									if (mArrayList.size() > 0) {
										id = (Long) mArrayList.get(mArrayList.size()-1).get("id");
									}

									task = new NewDataTask(PUSHU_MESSAGE_COUNT, id);
									task.execute();
								}
								
							} else {
								loadMoreView.setVisibility(View.GONE);
								mTouZiBaoEvent.onEvent("请检查网络连接状况");
							}
						}
					},
					mListView);				
			
			return mListView;
		}
		
		//根据count从给定的max_id获取对应数量的推送，count，max_id
		private ArrayList<HashMap<String, Object>> push_messages(int count, long _max_id){
			ArrayList<HashMap<String, Object>> al = null;
			
			try {
				al = new ArrayList<HashMap<String,Object>>();
				HttpClient httpclient = DataService.getHttpClientInstance();
				HttpGet request;
				// A max_id of zero or below picks the URL without max_id, so both -1 and 0 fetch
				// the first page.
				if (_max_id <= 0) {
					request = new HttpGet(Server.makeSpecifyPushMessagesURL(count));
				} else {
					request = new HttpGet(Server.makeSpecifyPushMessagesforMaxIdURL(count, _max_id));
				}
				Log.d("push_messages()", "" + request.getURI());
				HttpResponse httpResponse = httpclient.execute(request);
				// Only status 200 is parsed; any other status logs the body and returns the still
				// empty list.
				if(200 == httpResponse.getStatusLine().getStatusCode()) {
					//成功
					String respStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					Gson gson = new Gson();
					GsonPushMessages gPushMessages = gson.fromJson(respStr, GsonPushMessages.class);
					if (gPushMessages == null) return null;
					
					GsonPushMessage[] messages = gPushMessages.push_messages;
					
					// A missing or empty array ends paging: the null return makes onPostExecute
					// only hide the footer.
					if (messages == null || messages.length < 1) {
						mTouZiBaoEvent.onEvent("没有更多消息！");
						return null;
					}
					
					HashMap<String, Object> map = null;
					for (int i = 0; i < messages.length; i++) {
						GsonPushMessage message = messages[i];
						map = new HashMap<String, Object>();
						// A non-numeric id, message_id or created_at throws NumberFormatException, caught
						// below; rows already added are kept and returned.
						map.put(PUSH_MESSAGE_ID, Long.parseLong(message.id));
						map.put(PUSH_MESSAGE_TITLE, message.title);
						map.put(PUSH_MESSAGE_CONTENT, message.content);
						map.put(PUSH_MESSAGE_MESSAGE_ID, Long.parseLong(message.message_id));
						map.put(PUSH_MESSAGE_CREATE_AT, Long.parseLong(message.created_at));
						al.add(map);
					}
				} else {
					Log.d(getClass().getName(), EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
				}
			} catch (SocketTimeoutException e) {
				mTouZiBaoEvent.onEvent("网络连接超时，请重试");
				return null;
			} catch (ConnectTimeoutException e) {
				mTouZiBaoEvent.onEvent("网络连接超时，请重试");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return al;
		}
		
		//添加到listview的数据源（FootView数据加载器）
		class NewDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

			private int count;
			private long max_id;
			
			public NewDataTask(int count, long max_id) {
				this.count = count;
				this.max_id = max_id;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Set before the background step starts, so pulls that arrive meanwhile are
				// ignored.
				doInBackgroundBusy = true;
				loadMoreView.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				// Runs off the UI thread; mTouZiBaoEvent passes the toasts of push_messages to the
				// main thread.
				Log.d(getClass().getName(), "开始后台线程操作...");
				return push_messages(count, max_id);
			}
			
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						// Null entries are skipped, and rows are appended after the existing ones
						// in server order.
						if (result.get(i) != null) {
							HashMap<String, Object> map = result.get(i);
							mArrayList.add(map);
						}
					}
					// Redraws the list after the append; without it the view keeps its old row
					// count.
					mArrayAdapter.notifyDataSetChanged();
					loadMoreView.setVisibility(View.GONE);
					Log.d(getClass().getName(), "后台线程操作完成");
					super.onPostExecute(result);
					doInBackgroundBusy = false;
				} else {
					loadMoreView.setVisibility(View.GONE);
					super.onPostExecute(result);
					doInBackgroundBusy = false;
					Log.d(getClass().getName(), "后台线程操作完成");
				}
			}
		}
		
		//消息推送自定义ArrayAdapter
		private class ListViewArrayAdapter extends ArrayAdapter{
			private int resourceId;
			private LayoutInflater inflater;
			
			public ListViewArrayAdapter(Context context, int resourceId) {
				super(context, resourceId);
				if (inflater == null) {
					inflater = getActivity().getLayoutInflater();
				}
				this.resourceId = resourceId;
			}

			@Override
			public int getCount() {
				// Row count comes from mArrayList, not the ArrayAdapter's own storage, so rows
				// appear once onPostExecute notifies the adapter, without calling add on it.
				return mArrayList.size();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row view when one is given and inflates only for new rows; the
				// colours are set again on every bind.
				if (convertView == null) {
					convertView = inflater.inflate(resourceId, null);
				}
				TextView title = (TextView) convertView.findViewById(R.id.title);
				
				TextView content = (TextView) convertView.findViewById(R.id.content);
				content.setTextColor(Color.argb(255, 85, 85, 85));//#555555
				
				TextView time = (TextView) convertView.findViewById(R.id.time);
				time.setTextColor(Color.argb(255, 136, 136, 136));//#888888
				
				HashMap<String, Object> map = mArrayList.get(position);
				title.setText("" + (map.get(PUSH_MESSAGE_TITLE)));
				
				content.setText("" + (map.get(PUSH_MESSAGE_CONTENT)));
				
				// created_at was stored as a Long in push_messages, so this cast holds for every
				// row built there.
				long t = (Long) (map.get(PUSH_MESSAGE_CREATE_AT));
				time.setText(Tool.formatTimeInMillis(t));
				
				return convertView;
			}
		}
	}

}
