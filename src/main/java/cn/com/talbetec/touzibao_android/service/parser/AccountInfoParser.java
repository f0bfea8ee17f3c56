/*
 * Read-only holder whose field names match the keys of an account reply: user info, the touzibao
 * account and the access token.
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 帐号信息
public class AccountInfoParser {

	private UserInfoParser user_info;
	private TouzibaoAccountParser touzibao_account;
	private String access_token;

	public UserInfoParser getUser_info() {
		return user_info;
	}

	public TouzibaoAccountParser getTouzibao_account() {
		return touzibao_account;
	}

	public String getAccess_token() {
		return access_token;
	}
}
