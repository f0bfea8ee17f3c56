/*
 * Static helpers for the account screens and network code: Gson parsing, form field checks with
 * toast feedback, saving and reading account values in SharedPreferences, reading a response
 * stream into a string, and small wrappers over Tool. The is_valid flag stored by
 * writeToSharedPreference is what isPayment later turns into a paid or unpaid label.
 */
package cn.com.talbetec.touzibao_android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.com.talbetec.touzibao.utils.Tool;
import cn.com.talbetec.touzibao_android.service.parser.AccountInfoParser;
import cn.com.talbetec.touzibao_android.service.parser.AlertParser;
import cn.com.talbetec.touzibao_android.service.parser.TouzibaoAccountParser;
import cn.com.talbetec.touzibao_android.service.parser.UserInfoParser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class Utils {

	// 解析服务端返回的JSON；无法解析的内容与请求失败一样返回 null
	public static <T> T fromJson(String data, Class<T> type) {
		try {
			// A fresh Gson per call; a null or empty input also gives null, and only syntax errors
			// are caught, so other Gson exceptions still propagate.
			return new Gson().fromJson(data, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 将帐号信息写入 "touzibao" 配置
	public static void writeToSharedPreference(Context context, UserInfoParser userInfo, TouzibaoAccountParser touzibaoAccount,
			AccountInfoParser accountInfo, AlertParser alert) {
		// MODE_PRIVATE keeps the file to this app; every argument must be non-null, since each is
		// dereferenced below.
		SharedPreferences.Editor editor = context.getSharedPreferences("touzibao", Context.MODE_PRIVATE).edit();
		editor.putString("nickname", userInfo.getNickname());
		editor.putBoolean("is_valid", touzibaoAccount.isIs_valid());
		editor.putString("access_token", accountInfo.getAccess_token());
		editor.putInt("count_down_days_alert", alert.getCount_down_days_alert());
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}

	// 检查填写的帐号信息，不合格时提示并返回 false
	public static boolean checkAccount(Context context, List<NameValuePair> request) {
		String password = null;
		String message = null;
		// Pairs are checked in list order and the first failing one ends the check, so password
		// must come before password_confirmed; e.g. email ok, password abc123, password_confirmed
		// abc124 stops at the last with 两次输入的密码不同, while an empty list passes.
		for (NameValuePair pair : request) {
			String value = pair.getValue();
			// The blank check comes first, so an empty email or password gets the generic message
			// rather than the format one.
			if (value == null || value.trim().length() == 0) {
				message = "请填写完整的信息";
			} else if (pair.getName().equals("email") && !Tool.isValidEmail(value)) {
				message = "邮箱格式不正确";
			} else if (pair.getName().equals("password")) {
				password = value;
				if (!Tool.isValidPassword(value)) {
					message = "密码长度须6-20个字符";
				}
			} else if (pair.getName().equals("password_confirmed") && !value.equals(password)) {
				message = "两次输入的密码不同";
			}
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * No title, indeterminate and cancelable, so the back key can dismiss it; the caller keeps the
	 * returned dialog to close it.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		return ProgressDialog.show(context, null, message, true, true);
	}

	public static boolean isConnect(Context context) {
		return Tool.isConnect(context);
	}

	// 读出全部内容，没有内容时返回 null
	public static String inputToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = inputStream.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		inputStream.close();
		// Decoding the whole buffer at once keeps multi-byte UTF-8 characters that straddle
		// 4096-byte chunks intact.
		return out.size() > 0 ? out.toString("UTF-8") : null;
	}

	// 第一次调用时返回 true
	public static boolean isFirstUse(Context context, SharedPreferences sp) {
		boolean firstUse = sp.getBoolean("first_use", true);
		if (firstUse) {
			// Storing false at once makes each later call with the same preferences return false.
			sp.edit().putBoolean("first_use", false).commit();
		}
		return firstUse;
	}

	public static String isPayment(SharedPreferences sp) {
		// A missing key counts as unpaid, e.g. before any sign-in has stored is_valid.
		return sp.getBoolean("is_valid", false) ? "已付费" : "未付费";
	}

	// yyyy-MM-dd 转星期
	public static String formatData(String date) {
		return Tool.getDayOfWeek_CHN(date);
	}
}
