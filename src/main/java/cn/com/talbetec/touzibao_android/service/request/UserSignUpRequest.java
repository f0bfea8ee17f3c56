/*
 * Sign-up request on TZBRequest whose only own behaviour is taking its URL from
 * Server.makeUserSignUpURL.
 */
package cn.com.talbetec.touzibao_android.service.request;

import android.content.Context;

import cn.com.talbetec.touzibao.models.Server;

// 注册
public class UserSignUpRequest extends TZBRequest {

	public UserSignUpRequest(Context context) {
		super(context);
	}

	@Override
	public String makeRequestUrl() {
		return Server.makeUserSignUpURL();
	}
}
