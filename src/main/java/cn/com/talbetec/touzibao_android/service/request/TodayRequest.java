/*
 * Supplies the touzibaos/today path; the base-class helper adds the server URL and the stored
 * access token.
 */
package cn.com.talbetec.touzibao_android.service.request;

import android.content.Context;

// 当天的投资宝
public class TodayRequest extends TZBRequest {

	public TodayRequest(Context context) {
		super(context);
	}

	@Override
	public String makeRequestUrl() {
		return makeRequestUrl("touzibaos/today");
	}
}
