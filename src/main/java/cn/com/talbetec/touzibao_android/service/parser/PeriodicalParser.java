/*
 * Read-only holder for a reply that carries an access token and a list of issues, each one a
 * TouzibaoParser.
 */
package cn.com.talbetec.touzibao_android.service.parser;

import java.util.List;

// 最新的投资宝列表
public class PeriodicalParser {

	private String access_token;
	private List<TouzibaoParser> touzibaos;

	public String getAccess_token() {
		return access_token;
	}

	public List<TouzibaoParser> getTouzibaos() {
		return touzibaos;
	}
}
