/*
 * Read-only holder for an account's paid flag and its nested alert object.
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 投资宝帐号
public class TouzibaoAccountParser {

	private boolean is_valid;
	private AlertParser alert;

	public boolean isIs_valid() {
		return is_valid;
	}

	public AlertParser getAlert() {
		return alert;
	}
}
