/*
 * Shows one kind of terms text in a WebView, with the kind chosen through show() and kept in a
 * static field. onCreate reads that field for the title, and the download task reads it to pick a
 * field from the fetched JSON. The fragment builds its WebView and progress dialog in onCreate.
 * onCreateView starts NewDataTask when a connection exists, and the task fetches and parses the
 * terms and then fills the WebView or shows a toast. The static task reference lets the activity's
 * onDestroy cancel a download still running.
 */
package cn.com.talbetec.touzibao.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao.models.gson.GsonTerms;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.activity.R;

import com.google.gson.Gson;

import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class SettingTermsActivity extends FragmentActivity {

	/** 异步任务 */
	private static AsyncTask<Void, Void, String> mAsyncTask;

	private static TERM term;

	/**
	 * Called from the subclass constructor, so the type is in place before the framework calls
	 * onCreate.
	 */
	protected void show(TERM term_type) {
		term = term_type;
	}
	
	/** 枚举类型，协议的类型 */
	public enum TERM {
		/**
		 * The second string is the screen title that onCreate puts into the title TextView.
		 */
		SERVICE_TERM("service_term", "每经投资宝服务条款"), SIGNUP_TERM("signup_term","每经会员隐私保护条款");

		public String type;
		public String value;

		TERM(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.global_fragment, null);

		TextView tv = (TextView) view.findViewById(R.id.fragment_title);
		tv.setText(term.value);

		setContentView(view);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null)
			ft.add(R.id.fragment, new TermFragment()).commit();
	}

	public static class TermFragment extends Fragment {
		
		/** 网络加载提示对话框 */
		private static ProgressDialog mProgressDialog = null;

		/** 用WebView显示服务条款 */
		private WebView webView = null;
		/** 所要显示的条款 */
		private String termStr = "";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The WebView is built in code here and returned as the fragment's whole view from
			// onCreateView.
			webView = new WebView(getActivity());
			
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage("正在联网获取内容 ...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			// The dialog appears as soon as the fragment is created. It is closed in the offline
			// branch, in onPostExecute, or in the activity's onDestroy.
			mProgressDialog.show();
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			// Loading the empty termStr first leaves the page blank until the downloaded text
			// replaces it.
			webView.loadDataWithBaseURL(null, termStr, "text/html", "UTF-8",
					null);

			try {
				if(Tool.isConnect(getActivity()))
					mAsyncTask = new NewDataTask().execute();
				else{
					// When offline, no task is started, so the dialog must be closed here.
					mProgressDialog.cancel();
					Toast.makeText(getActivity(), "请检查网络连接状况", Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return webView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		/** 联网获取最新条款 */
		private class NewDataTask extends AsyncTask<Void, Void, String> {
			
			/** 网络中断的标识 */
			private boolean disconnteted;
			/** 网络超时的标识*/
			private boolean timeout;

			@Override
			protected String doInBackground(Void... param) {
				// The flags are reset at the start of each run because onPostExecute reads them to
				// choose its message.
				timeout = false;
				disconnteted = false;
				String mServiceTermText = null;
				
				try {
					if (!Tool.isConnect(getActivity())) {
						disconnteted = true;
					} else {
						// The request uses DataService's shared HttpClient rather than building a
						// new one.
						HttpClient httpclient = DataService.getHttpClientInstance();
						HttpGet request = new HttpGet("http://api.news-app.example/1/touzibaos/terms");
						HttpResponse httpResponse = httpclient.execute(request);

						// 如果请求成功
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							String respStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
							
							Gson gson = new Gson();
							GsonTerms gTerms = gson.fromJson(respStr,GsonTerms.class);
							
							// The static term type picks which field of the parsed response is
							// shown.
							if(term == TERM.SERVICE_TERM)
								mServiceTermText = gTerms.service_term;
							if(term == TERM.SIGNUP_TERM)
								mServiceTermText = gTerms.signup_term;
						}
					}
				} catch (SocketTimeoutException | ConnectTimeoutException e){
					// Connect and socket timeouts both set the timeout flag; any other exception
					// only prints its stack trace and returns null.
					timeout = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return mServiceTermText;
			}

			@Override
			protected void onPostExecute(String result) {
				// The dialog is closed first, whatever the outcome.
				mProgressDialog.cancel();
				if (disconnteted) {
					Toast.makeText(getActivity(), "请检查网络连接状况", Toast.LENGTH_LONG)
							.show();
				} else if(timeout){
					Toast.makeText(getActivity(), "网络连接超时，请重试", Toast.LENGTH_LONG)
					.show();
				} else {
					webView.loadDataWithBaseURL(null, result, "text/html","UTF-8", null);
					super.onPostExecute(result);
				}

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a task that is still pending or running is cancelled; cancel(true) also interrupts
		// its background thread.
		if(mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
			mAsyncTask.cancel(true);
			// a cancelled task skips onPostExecute, which closes the dialog
			TermFragment.mProgressDialog.cancel();
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

}
