/*
 * Checks for user input: user names, email addresses and password length.
 */
package cn.com.talbetec.touzibao.utils;

import java.util.regex.Pattern;

public class RegexUtils {

	// 字母、数字、下划线或汉字
	private static final Pattern USER_NAME = Pattern.compile("^[a-zA-Z0-9_\u4e00-\u9fa5]+$");

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isValidUserName(String username) {
		// matches() must cover the whole string, so an empty name fails.
		return USER_NAME.matcher(username).matches();
	}

	public static boolean checkEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	// 密码长度 6-20
	public static boolean checkUserPasswordLength(String password) {
		// Both ends are inclusive: 6 and 20 characters pass, 5 and 21 fail.
		return password.length() >= 6 && password.length() <= 20;
	}
}
