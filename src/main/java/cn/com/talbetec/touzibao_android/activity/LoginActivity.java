/*
 * Signs a user in by posting nickname and password to the server on a worker thread and reporting
 * every outcome through a main-thread Handler. A login click builds the form pairs, checks them
 * with Utils.checkAccount, shows a progress dialog and starts the thread. The thread calls login,
 * which returns the response body only for HTTP 200 and otherwise posts a code, then parserData
 * turns the body into AccountInfoParser. The worker fills the parsed fields before sending code 1,
 * so the handler can save them to shared preferences and return RESULT_OK. A successful
 * registration started from here also closes this screen with RESULT_OK.
 */
package cn.com.talbetec.touzibao_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.talbetec.touzibao_android.R;
import cn.com.talbetec.touzibao_android.service.parser.AccountInfoParser;
import cn.com.talbetec.touzibao_android.service.parser.AlertParser;
import cn.com.talbetec.touzibao_android.service.parser.TouzibaoAccountParser;
import cn.com.talbetec.touzibao_android.service.parser.UserInfoParser;
import cn.com.talbetec.touzibao_android.service.request.UserSignInRequest;
import cn.com.talbetec.touzibao_android.util.HttpConnectionHelper;
import cn.com.talbetec.touzibao_android.util.Utils;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户登入的活动界面
 * 
 */
@SuppressLint("HandlerLeak")
public final class LoginActivity extends Activity {
	private EditText nickenameLogin;
	private EditText passwordLogin;
	private Button commitLogin;
	private Button register;
	private InputMethodManager imm;
	/**
	 * Rebuilt on the UI thread for each login click and read by the worker thread that click
	 * starts.
	 */
	private List<NameValuePair> request;
	private UserInfoParser userInfo;
	private TouzibaoAccountParser touzibaoAccount;
	private AccountInfoParser accountInfo;
	private AlertParser alert;
	private ProgressDialog mProgressDialog;

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * worker thread are handled on the main thread, where toasts and finish are allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// These cases reuse HTTP status codes as message codes; 4 marks an I/O failure, 0 no
			// network and 1 success.
			case 400:
				Toast.makeText(LoginActivity.this, R.string.connect_error_400, Toast.LENGTH_SHORT).show();
				break;
			case 401:
				Toast.makeText(LoginActivity.this, R.string.connect_error_401, Toast.LENGTH_SHORT).show();
				break;
			case 403:
				Toast.makeText(LoginActivity.this, R.string.connect_error_403, Toast.LENGTH_SHORT).show();
				break;
			case 404:
				Toast.makeText(LoginActivity.this, R.string.connect_error_404, Toast.LENGTH_SHORT).show();
				break;
			case 500:
				Toast.makeText(LoginActivity.this, R.string.connect_error_500, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(LoginActivity.this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(LoginActivity.this, R.string.connect_net, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// The worker sets all four fields before it sends code 1, so they are filled by
				// the time this runs.
				Utils.writeToSharedPreference(LoginActivity.this, userInfo, touzibaoAccount, accountInfo, alert);
				setResult(RESULT_OK);
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		//切换软键盘的显示状态
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		nickenameLogin = (EditText) findViewById(R.id.login_nickname);
		passwordLogin = (EditText) findViewById(R.id.login_password);
		commitLogin = (Button) findViewById(R.id.login_commit);
		register = (Button) findViewById(R.id.login_register);
		commitLogin.setOnClickListener(new LoginOnClickListener());
		register.setOnClickListener(new LoginOnClickListener());
	}

	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * RegisterActivity returns RESULT_OK after a successful sign-up, so this screen passes the
	 * same result up and closes; any other result code leaves it open. The request code is not
	 * checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 登入界面按钮的监听器，根据不同的点击项目执行相应的操作
	 * 
	 */
	class LoginOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.login_register:
				intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.login_commit:
				//切换软键盘的显示状态
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				// A fresh list per click, so the pairs of an earlier attempt are never resent.
				request = new ArrayList<NameValuePair>();
				request.add(new BasicNameValuePair("nickname", nickenameLogin
						.getText().toString()));
				request.add(new BasicNameValuePair("password", passwordLogin
						.getText().toString()));
				// When the check fails nothing is sent and no dialog is shown.
				if (Utils.checkAccount(LoginActivity.this, request)) {

					Thread thread = new Thread() {
						public void run() {
							// Runs off the main thread because login does blocking network I/O.
							accountInfo = parserData(login(request));
							if (accountInfo != null) {
								userInfo = accountInfo.getUser_info();
								touzibaoAccount = accountInfo
										.getTouzibao_account();
								alert = touzibaoAccount.getAlert();
								handler.sendEmptyMessage(1);
							} else {
								// A null result means login already posted its error code, or
								// posted none for an unlisted status or an unreadable body.
								System.out.println("null");
							}
							// Reached on both branches, so the dialog closes whether or not
							// sign-in worked.
							mProgressDialog.cancel();
						}
					};
					// The dialog is assigned before the thread starts so run never sees it unset
					// when it calls cancel.
					mProgressDialog = Utils.showProgressDialog(LoginActivity.this, getString(R.string.waitting));
					thread.start();
				}
				break;
			}

		}
	}

	/**
	 * 执行登入的信号，主要实现连接服务端拿到返回数据
	 * @param request 包含了用户的昵称与密码
	 * @return 服务端返回的数据，失败时为null
	 */
	public String login(List<NameValuePair> request) {
		HttpConnectionHelper hch = null;
		HttpResponse httpResponse = null;
		String result = null;
		// Without a connection, code 0 is posted and null is returned without any request.
		if (Utils.isConnect(this)) {
			hch = HttpConnectionHelper.getInstance();
			UserSignInRequest userSignInRequest = new UserSignInRequest(this);
			HttpPost httpPost = hch
					.obtainHttpPostRequest(userSignInRequest.makeRequestUrl(),
							request);
			try {
				httpResponse = hch.execute(httpPost);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			}
			if (httpResponse != null) {
				// Only 200 yields a body; for example a 302 falls through every case, posts
				// nothing and returns null.
				switch (httpResponse.getStatusLine().getStatusCode()) {
				case 400:
					handler.sendEmptyMessage(400);
					break;
				case 401:
					handler.sendEmptyMessage(401);
					break;
				case 403:
					handler.sendEmptyMessage(403);
					break;
				case 404:
					handler.sendEmptyMessage(404);
					break;
				case 500:
					handler.sendEmptyMessage(500);
					break;
				case 200:
					try {
						InputStream inputStream = httpResponse.getEntity()
								.getContent();
						// The whole body is read into one string; a read failure leaves result
						// null.
						result = Utils.inputToString(inputStream);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} else {
			handler.sendEmptyMessage(0);
		}
		return result;
	}

	/**
	 * 对返回的JSON数据解析
	 * @param result JSON字符串
	 * @return 解析得到的账户信息，result为null或无法解析时返回null
	 */
	public AccountInfoParser parserData(String result) {
		AccountInfoParser accountInfo = null;
		if (result != null) {
			accountInfo = Utils.fromJson(result, AccountInfoParser.class);
		}
		return accountInfo;
	}
}
