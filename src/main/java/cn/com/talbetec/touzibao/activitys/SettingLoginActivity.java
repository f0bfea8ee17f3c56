/*
 * Runs a login screen: the activity hides the shared title bar and adds SettingLoginFragment. The
 * fragment checks that both fields are filled, shows a progress dialog and starts DataService with
 * the nickname, password and USER_SIGN_IN action. The reply comes back as a broadcast with that
 * action, which LoginMessageReceiver handles; the receiver is registered in the fragment's
 * onCreate and unregistered in onDestroy. The caller learns the outcome from the result code: -9
 * for back, 14 for the register button, and 13 or 16 after a successful login.
 */
package cn.com.talbetec.touzibao.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao_android.activity.R;

public class SettingLoginActivity extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.global_fragment, null);
		RelativeLayout fragment_title = (RelativeLayout) view.findViewById(R.id.fragment_RelativeLayout);
		fragment_title.setVisibility(View.GONE);
		setContentView(view);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null)
			ft.add(R.id.fragment, new SettingLoginFragment()).commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean t;
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK://返回按钮
			// Result -9 marks a back press; it is set before the default handling so the caller
			// receives it when the activity ends.
			setResult(-9);
			t = super.onKeyDown(keyCode, event);
			break;
		default:
			t = super.onKeyDown(keyCode, event);
			break;
		}
		return t;
	}
	
	public static class SettingLoginFragment extends Fragment{
		private BroadcastReceiver LoginMsgReceiver;
		/**
		 * Static, so all fragment instances share one dialog; each onCreate replaces it with a
		 * dialog bound to the current activity, and the receiver cancels whichever is current.
		 */
		static ProgressDialog mProgressDialog;
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			
			//初始化窗口
			mProgressDialog = new ProgressDialog(getActivity());			
			
			//添加监听
			IntentFilter LoginIntentFilter = new IntentFilter();
			LoginIntentFilter.addAction(DataService.Operation.USER_SIGN_IN.toString());
			LoginMsgReceiver = new LoginMessageReceiver();
			// Registered on the activity, so onDestroy must unregister it on the same activity.
			getActivity().registerReceiver(LoginMsgReceiver, LoginIntentFilter);
		}
	
		@Override 
		public void onDestroy(){
			super.onDestroy();
			//取消监听
			getActivity().unregisterReceiver(LoginMsgReceiver);
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.user_login, container, false);
			final EditText editText_login_nickname = (EditText) view.findViewById(R.id.login_nickname);
			final EditText editText_login_password = (EditText) view.findViewById(R.id.login_password);
			Button button_login_commit = (Button)view.findViewById(R.id.login_commit);
			button_login_commit.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Appending an empty string turns the Editable into a String.
					String nick_name = editText_login_nickname.getText() + "";
					String password = editText_login_password.getText() + "";
					
					//检测帐号名(手机号)
					if (nick_name.equals("")) {
						Toast.makeText(getActivity(), "邮箱或手机号不能为空", Toast.LENGTH_LONG).show();
					}
					else {
						if (password.equals("")) {
							Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_LONG).show();
						}else{
							// The dialog stays up until the receiver cancels it on the
							// USER_SIGN_IN broadcast, or until the user cancels it.
							mProgressDialog.setMessage("正在登录 ...");
							mProgressDialog.setIndeterminate(true);
							mProgressDialog.setCancelable(true);
							mProgressDialog.show();

							Intent intent = new Intent(getActivity(), DataService.class);
							intent.putExtra("nickname", nick_name);
							intent.putExtra("password", password);
							intent.putExtra("action", DataService.Operation.USER_SIGN_IN.toString());

							// The login result arrives later and asynchronously, through
							// LoginMessageReceiver.
							getActivity().startService(intent);
						}
					}
				}
			});
			
			Button button_login_register = (Button)view.findViewById(R.id.login_register);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				button_login_register.setBackgroundResource(R.drawable.corner_shape_3);
			}
			button_login_register.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Result 14 is set before finish so that it reaches the caller.
					getActivity().setResult(14);
					
					getActivity().finish();
				}
			});
			
			return view;
		}
		
		private class LoginMessageReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				//解析发送过来的数据
				DataService.Operation op = DataService.Operation.valueOf(intent.getAction());
				if (op == DataService.Operation.USER_SIGN_IN) {
					mProgressDialog.cancel();
					
					String code = intent.getStringExtra("code");
					// A missing code extra makes valueOf throw NullPointerException, and an
					// unknown one throws IllegalArgumentException; results other than OK and ERROR
					// are ignored.
					DataService.Result result = DataService.Result.valueOf(code);
					if (result == DataService.Result.OK) {
						// Result 16 when the user is logged in but Account.isValidAccount is
						// false, otherwise 13; for example, logged in with a valid account gives
						// 13.
						if (Account.getUserLoginStatus(getActivity()) && !Account.isValidAccount(getActivity())) {
							getActivity().setResult(16);
						}else{
							getActivity().setResult(13);
						}												
						getActivity().finish();						
					}else if (result == DataService.Result.ERROR) {
						String msg = intent.getStringExtra("message");
						Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
