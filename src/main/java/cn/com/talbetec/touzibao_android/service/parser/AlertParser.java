/*
 * Read-only holder for a single int, count_down_days_alert, which is 0 until it is set.
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 到期提醒
public class AlertParser {

	private int count_down_days_alert;

	public int getCount_down_days_alert() {
		return count_down_days_alert;
	}
}
