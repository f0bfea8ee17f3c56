/*
 * Shows whether a user is signed in and paid, and opens the login, signup and service-term
 * screens. Login and signup are started for a result, so onActivityResult can either refresh the
 * account line or chain from login into signup. The account line is rebuilt from stored
 * preferences each time updateAccount runs.
 */
package cn.com.talbetec.touzibao.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao_android.activity.R;

/**
 * 设置：登录、注册与服务条款，并显示当前帐号
 */
public class SettingsActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Request codes handed to the login and signup screens; onActivityResult branches only on
	 * resultCode, so these values are not read back here.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_SIGNUP = 2;

	private TextView mAccountTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("设置");
		setContentView(R.layout.activity_settings);
		mAccountTextView = (TextView) findViewById(R.id.settings_account);
		findViewById(R.id.settings_login).setOnClickListener(this);
		findViewById(R.id.settings_signup).setOnClickListener(this);
		findViewById(R.id.settings_service_term).setOnClickListener(this);
		updateAccount();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings_login) {
			startActivityForResult(new Intent(this, SettingLoginActivity.class), REQUEST_LOGIN);
		} else if (v.getId() == R.id.settings_signup) {
			startActivityForResult(new Intent(this, SettingSignupActivity.class), REQUEST_SIGNUP);
		} else {
			// Any other click opens the service terms without a result. Of the three views given
			// this listener, that can only be the service-term view.
			startActivity(new Intent(this, SettingServiceTermActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code alone. The signup opened from the register case also reports
		// back here, so a successful signup reached through login refreshes the label too.
		switch (resultCode) {
		case 14: // 登录页的注册按钮
			startActivityForResult(new Intent(this, SettingSignupActivity.class), REQUEST_SIGNUP);
			break;
		case 13: // 登录成功
		case 16: // 登录成功，帐号未付费
		case 15: // 注册成功
			updateAccount();
			break;
		default: // -9 返回
			break;
		}
	}

	/**
	 * Signed in means a non-empty stored access token. The paid or unpaid suffix comes from the
	 * stored is_valid flag, so the text changes only after Account has been written.
	 */
	private void updateAccount() {
		if (Account.getUserLoginStatus(this)) {
			mAccountTextView.setText("当前帐号：" + Account.getUserNickName(this)
					+ (Account.isValidAccount(this) ? "（已付费）" : "（未付费）"));
		} else {
			mAccountTextView.setText("未登录");
		}
	}
}
