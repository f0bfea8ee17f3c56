/*
 * Request for account details; its URL comes from the inherited makeRequestUrl helper given the
 * users/account path.
 */
package cn.com.talbetec.touzibao_android.service.request;

import android.content.Context;

// 帐号信息
public class UserAccountRequest extends TZBRequest {

	public UserAccountRequest(Context context) {
		super(context);
	}

	@Override
	public String makeRequestUrl() {
		return makeRequestUrl("users/account");
	}
}
