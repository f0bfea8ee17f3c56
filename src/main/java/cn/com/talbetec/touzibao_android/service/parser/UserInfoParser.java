/*
 * Read-only holder for a user's nickname, exposed only through getNickname().
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 用户信息
public class UserInfoParser {

	private String nickname;

	public String getNickname() {
		return nickname;
	}
}
