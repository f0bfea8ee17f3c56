/*
 * Supplies the touzibaos/latest path; the base-class helper adds the server URL and the stored
 * access token.
 */
package cn.com.talbetec.touzibao_android.service.request;

import android.content.Context;

// 最新的投资宝
public class LatestRequest extends TZBRequest {

	public LatestRequest(Context context) {
		super(context);
	}

	@Override
	public String makeRequestUrl() {
		return makeRequestUrl("touzibaos/latest");
	}
}
