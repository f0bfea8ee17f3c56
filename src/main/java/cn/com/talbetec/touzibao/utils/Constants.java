package cn.com.talbetec.touzibao.utils;

/**
 * Calendar.SUNDAY is 1, so Sunday maps to index 0 and Saturday (7) to 6.
 */
public class Constants {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so it starts at Sunday.
	 */
	public static final String[] DayOfWeek_CHN = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
}
