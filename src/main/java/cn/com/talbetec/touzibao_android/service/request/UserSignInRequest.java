/*
 * Sign-in request on TZBRequest whose only own behaviour is taking its URL from
 * Server.makeUserSignInURL.
 */
package cn.com.talbetec.touzibao_android.service.request;

import android.content.Context;

import cn.com.talbetec.touzibao.models.Server;

// 登录
public class UserSignInRequest extends TZBRequest {

	public UserSignInRequest(Context context) {
		super(context);
	}

	@Override
	public String makeRequestUrl() {
		return Server.makeUserSignInURL();
	}
}
