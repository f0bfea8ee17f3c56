/*
 * Same shape as PeriodicalParser, but with a single issue in place of the list.
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 当天的投资宝
public class PeriodicalTodayParser {

	private String access_token;
	private TouzibaoParser touzibao;

	public String getAccess_token() {
		return access_token;
	}

	public TouzibaoParser getTouzibao() {
		return touzibao;
	}
}
