/*
 * Registers a new account by posting email, nickname, password and confirmation on a worker
 * thread, reporting each outcome through a main-thread Handler. A submit click builds the four
 * form pairs, checks them with Utils.checkAccount, shows a progress dialog and starts the thread,
 * which calls register and then parserData. register returns the body only for HTTP 200; for 401
 * it first parses the body into registerError and then posts 401 so the handler can show the
 * server's email and nickname messages. On success the parsed fields are saved to shared
 * preferences and RESULT_OK is returned. The terms button opens TermsActivity.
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
import cn.com.talbetec.touzibao_android.service.parser.RegisterErrorParser;
import cn.com.talbetec.touzibao_android.service.parser.TouzibaoAccountParser;
import cn.com.talbetec.touzibao_android.service.parser.UserInfoParser;
import cn.com.talbetec.touzibao_android.service.request.UserSignUpRequest;
import cn.com.talbetec.touzibao_android.util.HttpConnectionHelper;
import cn.com.talbetec.touzibao_android.util.Utils;

import com.google.gson.Gson;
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
 * 用户注册的活动界面
 * 
 */
@SuppressLint("HandlerLeak")
public final class RegisterActivity extends Activity implements View.OnClickListener {
	private EditText emailRegister;
	private EditText nicknameRegister;
	private EditText passwordRegister;
	private EditText passwordConfirmationRegister;
	private Button termButton;
	private Button submitRegister;
	private InputMethodManager imm;
	/**
	 * Rebuilt on the UI thread per submit and read by the worker thread that submit starts.
	 */
	private List<NameValuePair> request;
	private UserInfoParser userInfo;
	private TouzibaoAccountParser touzibaoAccount;
	private AccountInfoParser accountInfo;
	private AlertParser alert;
	/**
	 * Written by the worker before it posts 401 and read by the handler; it is never reset, so a
	 * later 401 whose body cannot be read leaves the previous value in place.
	 */
	private RegisterErrorParser registerError;
	private ProgressDialog mProgressDialog;

	/**
	 * Created during activity construction on the main thread, so worker-thread messages are
	 * handled where toasts and finish are allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 400 to 500 mirror HTTP statuses; 4 marks an I/O failure, 0 no network and 1
			// success.
			case 400:
				Toast.makeText(RegisterActivity.this, R.string.connect_error_400, Toast.LENGTH_SHORT).show();
				break;
			case 401:
				// If the error body was never parsed, no toast is shown for this code.
				if (registerError != null) {
					// Builds the text from whichever messages exist: with email message "E" and
					// nickname message "N" it becomes "E\nN", with only one it is that one, and
					// with neither the toast is empty.
					String info = "";
					if (registerError.getError().getEmail() != null
							&& registerError.getError().getNickname() != null) {
						info = registerError.getError().getEmail() + "\n"
								+ registerError.getError().getNickname();
					} else if (registerError.getError().getEmail() != null
							&& registerError.getError().getNickname() == null) {
						info = registerError.getError().getEmail();
					} else if (registerError.getError().getEmail() == null
							&& registerError.getError().getNickname() != null) {
						info = registerError.getError().getNickname();
					}
					Toast.makeText(RegisterActivity.this, info, Toast.LENGTH_SHORT).show();
				}
				break;
			case 403:
				Toast.makeText(RegisterActivity.this, R.string.connect_error_403, Toast.LENGTH_SHORT).show();
				break;
			case 404:
				Toast.makeText(RegisterActivity.this, R.string.connect_error_404, Toast.LENGTH_SHORT).show();
				break;
			case 500:
				Toast.makeText(RegisterActivity.this, R.string.connect_error_500, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(RegisterActivity.this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(RegisterActivity.this, R.string.connect_net, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// The worker filled these four fields before sending code 1.
				Utils.writeToSharedPreference(RegisterActivity.this,userInfo,touzibaoAccount,accountInfo,alert);
				// LoginActivity reacts to this result by closing itself with RESULT_OK as well.
				setResult(RESULT_OK);
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		emailRegister = (EditText) findViewById(R.id.register_email);
		nicknameRegister = (EditText) findViewById(R.id.register_nickname);
		passwordRegister = (EditText) findViewById(R.id.register_password);
		passwordConfirmationRegister = (EditText) findViewById(R.id.register_password_confirmation);
		submitRegister = (Button) findViewById(R.id.register_submit);
		submitRegister.setOnClickListener(new RegisterOnClickListener());
		termButton = (Button) findViewById(R.id.register_term);
		termButton.setOnClickListener(this);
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
	 * 点击注册后的监听器，先通过request放入要发送给服务端的数据，在作基本检查，再进入相应的连线活动。
	 * 
	 */
	class RegisterOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			// A fresh list per submit so an earlier attempt's pairs are never reused.
			request = new ArrayList<NameValuePair>();
			request.add(new BasicNameValuePair("email", emailRegister
					.getText().toString()));
			request.add(new BasicNameValuePair("nickname", nicknameRegister
					.getText().toString()));
			request.add(new BasicNameValuePair("password", passwordRegister
					.getText().toString()));
			// The confirmation is sent to the server under "password_confirmed" along with the
			// other three fields.
			request.add(new BasicNameValuePair("password_confirmed",
					passwordConfirmationRegister.getText().toString()));
			// When the check fails nothing is sent and no dialog is shown.
			if (Utils.checkAccount(RegisterActivity.this, request)) {
				Thread thread = new Thread() {
					public void run() {
						accountInfo = parserData(register(request));
						// A null result means a message was already posted, or none was for an
						// unlisted status or a malformed body; only the dialog is closed.
						if (accountInfo != null) {
							userInfo = accountInfo.getUser_info();
							touzibaoAccount = accountInfo
									.getTouzibao_account();
							alert = touzibaoAccount.getAlert();
							handler.sendEmptyMessage(1);
						}
						mProgressDialog.cancel();
					}
				};
				// Assigned before the thread starts so run never finds the dialog unset when it
				// calls cancel.
				mProgressDialog = Utils.showProgressDialog(RegisterActivity.this, getString(R.string.waitting));
				thread.start();
			}
		}
	}

	/**
	 * 执行注册的信号，主要实现连接服务端拿到返回数据
	 * @param request 包含了用户的邮箱、昵称与密码
	 * @return 服务端返回的数据，失败时为null
	 */
	public String register(List<NameValuePair> request) {
		HttpConnectionHelper hch = null;
		HttpResponse httpResponse = null;
		String result = null;
		// Without a connection, code 0 is posted and null is returned with no request made.
		if (Utils.isConnect(this)) {
			hch = HttpConnectionHelper.getInstance();
			UserSignUpRequest userSignUpRequest = new UserSignUpRequest(this);
			HttpPost httpPost = hch
					.obtainHttpPostRequest(userSignUpRequest.makeRequestUrl(),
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
				switch (httpResponse.getStatusLine().getStatusCode()) {
				case 400:
					handler.sendEmptyMessage(400);
					break;
				case 401:
					// The 401 body is read and parsed before the message is posted, so the handler
					// sees registerError for this response; 401 is posted even when reading fails.
					try {
						InputStream inputStream = httpResponse.getEntity().getContent();
						String error = Utils.inputToString(inputStream);
						if (error != null) {
							Gson gson = new Gson();
							registerError = gson.fromJson(error,
									RegisterErrorParser.class);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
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
					// Only a 200 produces a return value; statuses with no case here return null
					// and post nothing.
					try {
						InputStream inputStream = httpResponse.getEntity()
								.getContent();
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

	/**
	 * Handles only the terms button; this listener is attached to that button alone, as submit has
	 * its own listener.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_term:
			Intent termsIntent = new Intent(RegisterActivity.this, TermsActivity.class);
			// The terms screen receives term_type set to 0.
			termsIntent.putExtra("term_type", 0);
			startActivity(termsIntent);
			break;
		}
		
	}

}
