/*
 * Base for requests whose subclasses return their full URL from makeRequestUrl(), usually by
 * passing a path to the protected helper.
 */
package cn.com.talbetec.touzibao_android.service.request;

import android.content.Context;

import cn.com.talbetec.touzibao.models.Server;

// 服务端请求，子类给出各自的地址
public abstract class TZBRequest {

	protected Context context;

	public TZBRequest(Context context) {
		this.context = context;
	}

	public abstract String makeRequestUrl();

	// 带上已保存的 access_token
	protected String makeRequestUrl(String path) {
		// Reads the token from the "touzibao" preferences file, defaulting to empty. For example,
		// the path touzibaos/today becomes the base URL, then touzibaos/today?access_token=, then
		// the token.
		String access_token = context.getSharedPreferences("touzibao", Context.MODE_PRIVATE).getString("access_token", "");
		return Server.URL + path + "?access_token=" + access_token;
	}
}
