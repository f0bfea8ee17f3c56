/*
 * Runs a sign-up screen whose fragment checks the form locally and then hands the fields to
 * DataService through startService with the USER_SIGN_UP action. A broadcast receiver waits for
 * the outcome. The fragment registers it on the host activity in onCreate and unregisters it in
 * onDestroy. When the outcome arrives, the receiver closes the progress dialog. On OK it returns
 * result code 15 and finishes; on ERROR it shows toasts. The back key returns result code -9
 * instead.
 */
package cn.com.talbetec.touzibao.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao.services.DataService.Operation;
import cn.com.talbetec.touzibao.services.DataService.Result;
import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.activity.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingSignupActivity extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.global_fragment, null);
		RelativeLayout relativelayout = (RelativeLayout) view.findViewById(R.id.fragment_RelativeLayout);
		relativelayout.setVisibility(View.GONE);
		setContentView(view);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null)
			ft.add(R.id.fragment,new SettingSignupFragment()).commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result is set before super handles the back key, which finishes the activity, so
			// the caller receives -9 rather than the default cancel code.
			setResult(-9);
			onKeyDown = super.onKeyDown(keyCode, event);
			break;

		default:
			onKeyDown = super.onKeyDown(keyCode, event);
			break;
		}
		return onKeyDown;
	}

	public static class SettingSignupFragment extends Fragment {
		
		/** 处理用户注册信息 */
		private BroadcastReceiver mUserRegisterBroadcastReceiver;
		
		/** 用户注册，预加载动画 */
		static ProgressDialog mProgressDialog;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// 新建注册进度条
			mProgressDialog = new ProgressDialog(getActivity());
			
			// 接收注册结果的广播
			IntentFilter LoginRegisterFilter = new IntentFilter();
			// The filter action is the same string the submit intent puts in its "action" extra,
			// so the service's reply broadcast for that operation reaches this receiver.
			LoginRegisterFilter.addAction(DataService.Operation.USER_SIGN_UP.toString());
			mUserRegisterBroadcastReceiver = new UserRegisterBroadcastReceiver();
			getActivity().registerReceiver(mUserRegisterBroadcastReceiver, LoginRegisterFilter);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			getActivity().unregisterReceiver(mUserRegisterBroadcastReceiver);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.user_register, container, false);
			
			// 注册界面编辑框实例化
			final EditText editText_register_email = (EditText) view.findViewById(R.id.register_email);
			final EditText editText_register_nickname = (EditText) view.findViewById(R.id.register_nickname);
			final EditText editText_register_cellphone = (EditText) view.findViewById(R.id.register_cellphone);
			final EditText editText_register_password = (EditText) view.findViewById(R.id.register_password);
			final EditText editText_register_password_confirmation = (EditText) view.findViewById(R.id.register_password_confirmation);

			Button button_register_term = (Button) view.findViewById(R.id.register_term);
			button_register_term.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the terms screen, which is preset to the sign-up privacy terms.
					Intent intent = new Intent(getActivity(), SettingSignupTermActivity.class);
			        startActivity(intent);
				}
			});
			
			Button button_register_submit = (Button) view.findViewById(R.id.register_submit);
			button_register_submit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Concatenating with "" turns each Editable into a plain String, so later
					// checks and extras see ordinary text.
					String email = "" + editText_register_email.getText();
					String nick_name = "" + editText_register_nickname.getText();
					String cellphone = "" + editText_register_cellphone.getText();
					String password = "" + editText_register_password.getText();
					String password_confirmation = "" + editText_register_password_confirmation.getText();
					
					boolean isValidEmail = false;
					boolean isValidPhone = false;
					
					// At least one contact is required; an empty email and an empty phone are
					// rejected together.
					if(TextUtils.isEmpty(email) && TextUtils.isEmpty(cellphone)){
						Toast.makeText(getActivity(), "请填写邮箱或者手机号注册！", Toast.LENGTH_LONG).show();
						return;
					}
					
					if(!TextUtils.isEmpty(email) && Tool.isValidEmail(email))
						isValidEmail = true;
					// The phone check is length only, so any 11-character entry such as
					// "12345678901" counts as valid.
					if(!TextUtils.isEmpty(cellphone) && cellphone.length() == 11)
						isValidPhone = true;
					
					// One valid contact is enough to continue: a malformed email next to an
					// 11-character phone passes, and both values are still sent exactly as typed.
					if(!isValidEmail && !isValidPhone){
						Toast.makeText(getActivity(), "请检查邮箱或者手机号码是否合法！", Toast.LENGTH_LONG).show();
						return;
					}
					
					// Trimming applies only to this emptiness test; "   " is rejected here, but a
					// non-blank password is sent untrimmed.
					if(password.trim().equals("")){
						Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_LONG).show();
						return;
					}
					// The length rule lives in Tool.isValidPassword; the toast tells the user it
					// is 6 to 20 characters.
					if(!Tool.isValidPassword(password)){
						Toast.makeText(getActivity(), "密码长度须6-20个字符", Toast.LENGTH_LONG).show();
						return;
					}
					if(password_confirmation.trim().equals("")){
						Toast.makeText(getActivity(), "确认密码不能为空", Toast.LENGTH_LONG).show();
						return;
					}
					// This is an exact comparison with no trimming, so a trailing space in only
					// one field counts as a mismatch.
					if(!password_confirmation.equals(password)){
						Toast.makeText(getActivity(), "两次输入的密码不同", Toast.LENGTH_LONG).show();
						return;
					}
					
					// The dialog is cancelable, so the user can dismiss it while the service keeps
					// working; the receiver still handles the reply and cancels it again.
					mProgressDialog.setMessage("正在注册 ...");
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.show();
					
					// The fragment does not wait here; the outcome comes back only as a broadcast
					// to UserRegisterBroadcastReceiver.
					Intent intent = new Intent(getActivity(), DataService.class);
					intent.putExtra("email", email);
					intent.putExtra("nickname", nick_name);
					intent.putExtra("phone_no", cellphone);
					intent.putExtra("password", password);
					intent.putExtra("password_confirmation", password_confirmation);
					intent.putExtra("action", Operation.USER_SIGN_UP.toString());
					Log.i(this.getClass().getName(), "转入后台数据服务进行注册...");
					getActivity().startService(intent);
				}
			});
			
			return view;
		}
		
		/** 用户注册Activty的广播接收器 */
		private class UserRegisterBroadcastReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				Operation op = Operation.valueOf(intent.getAction());
				if(op == Operation.USER_SIGN_UP){
					mProgressDialog.cancel();
					
					String code = intent.getStringExtra("code");
					// The service reports its outcome as the name of a Result constant in the
					// "code" extra; outcomes other than OK and ERROR are ignored.
					Result result = Result.valueOf(code);
					if(result == Result.OK){
						// 用户注册成功
						String message = "注册成功！";
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						
						// Code 15 tells the calling activity that sign-up succeeded before this
						// screen closes.
						getActivity().setResult(15);
						getActivity().finish();
					}else if(result == Result.ERROR){
						// The ERROR message is either a JSON object of per-field messages or one
						// of the plain strings checked below.
						String msg = intent.getStringExtra("message");
						String message = "";
						try {
							JSONObject jo = new JSONObject(msg);
							// Each value is joined with a newline in iteration order, so
							// {"email":"taken","phone_no":"bad"} yields "taken\nbad\n".
							Iterator<String> iterator = jo.keys();
							while(iterator.hasNext()){
								String name = iterator.next();
								message += jo.getString(name) + "\n";
							}
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							// Plain strings such as "timeout" are not JSON, so parsing fails here
							// and control falls through to the checks below.
							e.printStackTrace();
						}
						
						if(msg.equals("network disconnected")){
							message = "请检查网络连接状况";
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}else if(msg.equals("timeout")){
							message = "网络连接超时，请重试";
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
}
