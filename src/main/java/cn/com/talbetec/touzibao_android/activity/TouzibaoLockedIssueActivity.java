/*
 * Shown in place of an issue the user cannot open yet, offering registration and login or greeting
 * a known user. It keeps the title, request flag and position from its intent so that it can
 * forward them to TouzibaoIssueActivity after registration or login. It only forwards when the
 * is_valid preference is true, and then it closes itself. updateView chooses what to show from the
 * stored nickname and the is_relogin flag, both at start and after a result that does not unlock
 * the issue.
 */
package cn.com.talbetec.touzibao_android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.talbetec.touzibao_android.R;

import com.umeng.analytics.MobclickAgent;

public class TouzibaoLockedIssueActivity extends Activity {
	
	private SharedPreferences sp;
	private Intent intent;
	
	private String title;
	private boolean request;
	private int position;
	
	private TextView titleTextView;
	private TextView description;
	private TextView text;
	private Button buyNow;
	private Button login;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_locked_issue);
		
		sp = getSharedPreferences("touzibao", Context.MODE_PRIVATE);
		
		intent = getIntent();
		
		// These values are not used here except for the title; they are only passed on to the
		// issue screen.
		title = intent.getStringExtra("title");
		request = intent.getBooleanExtra("request", false);
		position = intent.getIntExtra("position", 0);
		
		titleTextView = (TextView) findViewById(R.id.t_index_title);
		description = (TextView) findViewById(R.id.issue_description);
		text = (TextView) findViewById(R.id.issue_text);
		buyNow = (Button) findViewById(R.id.register_Button);
		login = (Button) findViewById(R.id.login_Button);
		
		titleTextView.setText(title);
		
		updateView();
		
		// Each button gets its own listener instance, and both start their screen with request
		// code 0.
		buyNow.setOnClickListener(new LockedIssueOnClickListener());
		login.setOnClickListener(new LockedIssueOnClickListener());
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			System.out.println("locked");
			
			SharedPreferences.Editor editor = sp.edit();
			// Clearing is_relogin lets updateView treat a stored nickname as a current login.
			editor.putBoolean("is_relogin", false);
			editor.commit();
			
			// The is_valid preference, which this activity only reads, decides whether the issue
			// can now be opened.
			if (sp.getBoolean("is_valid", false)) {
				Intent intent = new Intent(TouzibaoLockedIssueActivity.this, TouzibaoIssueActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("request", request);
				intent.putExtra("title", title);
				// display_dialog asks the issue screen to show its first-use notice.
				intent.putExtra("display_dialog", true);
				startActivity(intent);
				// finish removes this screen, so going back from the issue list skips it.
				finish();
			} else {
				updateView();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}


	/**
	 * A stored nickname with is_relogin false shows the greeting and hides the two buttons and the
	 * text; otherwise the no-user description and all three views are shown.
	 */
	public void updateView() {
		if (sp.contains("nickname") && !sp.getBoolean("is_relogin", false)) {
			description.setText(String.format(getString(R.string.description_valid_user), sp.getString("nickname", "")));
			buyNow.setVisibility(View.GONE);
			login.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			description.setText(R.string.description_no_user);
			buyNow.setVisibility(View.VISIBLE);
			login.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both buttons use request code 0, so onActivityResult handles a registration result and a
	 * login result the same way.
	 */
	class LockedIssueOnClickListener implements View.OnClickListener {
		Intent intent;
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_Button:
				intent = new Intent(TouzibaoLockedIssueActivity.this, RegisterActivity.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.login_Button:
				intent = new Intent(TouzibaoLockedIssueActivity.this, LoginActivity.class);
				startActivityForResult(intent, 0);
				break;

			default:
				break;
			}
			
		}
		
	}
	
	
}
