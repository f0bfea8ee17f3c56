/*
 * Checks Tool's date helpers (week zones, relative times, day gaps, weekday names) and the e-mail
 * and password rules used at sign-up.
 */
package cn.com.talbetec.touzibao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class ToolTest {

	/**
	 * Steps back one day at a time to the latest Sunday (today, if today is one), then adds days:
	 * 0 is that Sunday, -1 the Saturday before it and -8 the Saturday a week earlier.
	 */
	private static String daysFromLastSunday(int days) {
		Calendar cal = Calendar.getInstance();
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	@Test
	public void weekZonesStartOnTheLatestSunday() {
		assertEquals(WeekZone.THIS_WEEK, Tool.getWeekZone(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime())));
		assertEquals(WeekZone.THIS_WEEK, Tool.getWeekZone(daysFromLastSunday(0)));
		assertEquals(WeekZone.LAST_WEEK, Tool.getWeekZone(daysFromLastSunday(-1)));
		assertEquals(WeekZone.LAST_WEEK, Tool.getWeekZone(daysFromLastSunday(-7)));
		assertEquals(WeekZone.MUCH_EARLIER, Tool.getWeekZone(daysFromLastSunday(-8)));
	}

	private static long at(int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		// Only the clock time varies. set leaves the milliseconds at their current value, which is
		// too small a difference to change whole-minute gaps.
		cal.set(2026, Calendar.DECEMBER, 10, hour, minute, second);
		return cal.getTimeInMillis();
	}

	@Test
	public void timeGapsCountWholeMinutesThenClockHours() {
		assertEquals("2 分钟前", Tool.getTimeGap(at(10, 5, 59), at(10, 3, 1)));
		assertEquals("59 分钟前", Tool.getTimeGap(at(10, 59, 0), at(10, 0, 0)));
		// 9:58 to 10:59 is 61 minutes yet reads as 1 hour, while 8:59 to 10:01 is only 62 minutes
		// yet reads as 2 hours, so hours follow the clock-hour difference.
		assertEquals("1 小时前", Tool.getTimeGap(at(10, 59, 0), at(9, 58, 0)));
		assertEquals("2 小时前", Tool.getTimeGap(at(10, 1, 0), at(8, 59, 0)));
	}

	@Test
	public void dayGapsCountCalendarDays() {
		// The one hour from 23:30 to 0:30 on the next day counts as a day, while the 23 hours
		// inside a single day count as none.
		assertEquals(1, Tool.getDaysGap(at(23, 30, 0) - 24 * 3600000L, at(0, 30, 0)));
		assertEquals(0, Tool.getDaysGap(at(0, 30, 0), at(23, 30, 0)));
	}

	@Test
	public void signUpChecksEmailAndPasswordLength() {
		assertTrue(Tool.isValidEmail("reader@example.com"));
		assertFalse(Tool.isValidEmail("reader@"));
		assertFalse(Tool.isValidEmail("reader example.com"));
		assertFalse(Tool.isValidPassword("12345"));
		assertTrue(Tool.isValidPassword("123456"));
		assertTrue(Tool.isValidPassword("12345678901234567890"));
		assertFalse(Tool.isValidPassword("123456789012345678901"));
	}

	@Test
	public void weekdaysAreNamedFromSunday() {
		assertEquals("星期日", Tool.getDayOfWeek_CHN(daysFromLastSunday(0)));
		assertEquals("星期六", Tool.getDayOfWeek_CHN(daysFromLastSunday(-1)));
	}
}
