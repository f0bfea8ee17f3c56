/*
 * Static helpers for the app. They do time arithmetic on millisecond timestamps with the local
 * Calendar, look up weekdays and week buckets for yyyy-MM-dd strings, and store counters and
 * refresh times in one private SharedPreferences file. They also check connectivity, validate
 * input through RegexUtils and read the version name. getWeekZone combines getLastSunday with
 * getDaysGap.
 */
package cn.com.talbetec.touzibao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Tool {

	//根据两个时间点的时间戳求出其之间的时间差
	public static String getTimeGap(long timeInMillis1, long timeInMillis2){
		// The second timestamp is the start and the first is the end. Seconds and milliseconds are
		// cleared first, so the gap is measured between whole minutes.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(timeInMillis2);
		cal1.clear(Calendar.MILLISECOND); cal1.clear(Calendar.SECOND);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(timeInMillis1);
		cal2.clear(Calendar.MILLISECOND); cal2.clear(Calendar.SECOND);
		long mms = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		Integer mins = (int) (mms / (60 * 1000));
		String time;
		// Example: end 10:35:50 and start 10:05:10 truncate to 10:35 and 10:05, giving 30 and "30
		// 分钟前". A start later than the end gives a negative count, which also lands here.
		if (mins < 60) {
			time = mins + " 分钟前";
		}else if(mins >= 60){
			// Hours are counted between whole hours rather than by dividing the minute gap. For
			// 12:10 against 10:50 the gap is 80 minutes, but 12:00 minus 10:00 gives "2 小时前".
			cal1.clear(Calendar.MINUTE); cal2.clear(Calendar.MINUTE);
			mms = cal2.getTimeInMillis() - cal1.getTimeInMillis();
			mins = (int) (mms / (60 * 60 * 1000));
			time = mins + " 小时前";
		}else{
			time = null;
		}
		return time;
	}
	
	public static String getDayOfWeek_CHN(long timeInMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
		// Constants.DayOfWeek_CHN in Sunday-first order.
		return Constants.DayOfWeek_CHN[cal.get(Calendar.DAY_OF_WEEK)-1];
	}
	
	public static String formatTimeInMillis(long timeInMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		Date date = cal.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String fmt = dateFormat.format(date);
		return fmt;
	}
	
	//存储未读消息数
	public static boolean setJPushMessageUnreadCount(Context context, int jPushMessageUnreadCount) {
		// Every setter and getter here opens this same file name, trailing space included, so a
		// key written by one is read back by its partner. commit writes synchronously and returns
		// whether the write succeeded.
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("jpush_message_count", jPushMessageUnreadCount);
		return editor.commit();
	}
	
	// 返回未读消息数
	public static int getJPushMessageUnreadCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		// Returns 0 when no count has been stored yet, as the timestamp getters below return 0
		// when nothing is recorded.
		return sp.getInt("jpush_message_count", 0);
	}
	
	//存储用户最近下拉更新时间
	public static boolean setUserLatestUpdateLiveShowTime(Context context, long userLatestUpdateLiveShowTime) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("user latest update live show time", userLatestUpdateLiveShowTime);
		return editor.commit();
	}
	
	// 返回用户最近下拉更新时间
	public static long getUserLatestUpdateLiveShowTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		return sp.getLong("user latest update live show time", 0);
	}
	
	//存储用户最近下拉更新时间
	public static boolean setUserLatestUpdateLivesTime(Context context, long userLatestUpdateLivesTime) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("user latest update lives time", userLatestUpdateLivesTime);
		return editor.commit();
	}
	
	// 返回用户最近下拉更新时间
	public static long getUserLatestUpdateLivesTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		return sp.getLong("user latest update lives time", 0);
	}
	
	//存储用户最近下拉更新时间
	public static boolean setUserLatestUpdateTouZiBaoTime(Context context, long userLatestUpdateTouZiBaoTime) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("user latest update touzibao time", userLatestUpdateTouZiBaoTime);
		return editor.commit();
	}
	
	// 返回用户最近下拉更新时间
	public static long getUserLatestUpdateTouZiBaoTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Preferences ", Context.MODE_PRIVATE);
		return sp.getLong("user latest update touzibao time", 0);
	}
	
	// 根据两个时间点的时间戳求出其之间的天数差
	public static int getDaysGap(long timeInMillis1, long timeInMillis2){
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(timeInMillis1);
		cal1.clear(Calendar.MILLISECOND); cal1.clear(Calendar.SECOND);
		// Both calendars are cut to local midnight so the gap counts calendar days. For example,
		// 23:00 on one day and 01:00 two days later give 2, not 1.
		cal1.clear(Calendar.MINUTE); cal1.set(Calendar.HOUR_OF_DAY, 0);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(timeInMillis2);
		cal2.clear(Calendar.MILLISECOND); cal2.clear(Calendar.SECOND);
		cal2.clear(Calendar.MINUTE); cal2.set(Calendar.HOUR_OF_DAY, 0);
		
		return (int)((cal2.getTimeInMillis()-cal1.getTimeInMillis()) / (24*60*60*1000));
	}
	
	public static WeekZone getWeekZone(String t_index) {
		// 输入yyyy-MM-dd字符串 转 Calendar 对象
		Calendar cal = null;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Calendar parsedCal = Calendar.getInstance();
			parsedCal.setTime(dateFormat.parse(t_index));
			cal = parsedCal;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The gap runs from the most recent Sunday to the parsed date, so dates on or after that
		// Sunday give zero or more.
		int daysGap = getDaysGap(getLastSunday().getTimeInMillis(), cal.getTimeInMillis());
		if (daysGap >= 0) {
			return WeekZone.THIS_WEEK;
		} else if (-7 <= daysGap && daysGap < 0) {
			return WeekZone.LAST_WEEK;
		} else if (daysGap < -7) {
			return WeekZone.MUCH_EARLIER;
		} else {
			return WeekZone.OTHER;
		}
	}
	
	/**
	 * @return 返回周日的日期
	 */
	private static Calendar getLastSunday() {
		// Starts from now and steps back one day at a time. On a Sunday the loop does not run and
		// today is returned with its time of day, which getDaysGap later discards.
		Calendar calmLastSunday = Calendar.getInstance();
		while (calmLastSunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			calmLastSunday.add(Calendar.DAY_OF_MONTH, -1);
		}
		return calmLastSunday;
	}
	
	public static String getDayOfWeek_CHN(String t_index) {
		// 输入yyyy-MM-dd字符串 转 Calendar 对象
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// If parsing fails, the calendar keeps the current time, so today's weekday is
			// returned.
			cal.setTime(dateFormat.parse(t_index));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return Constants.DayOfWeek_CHN[cal.get(Calendar.DAY_OF_WEEK)-1];
	}
	
	
	public static boolean isConnect(Context context) {  
	    ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectionManager != null) {  
	        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();  
	        // Returns true only when the service exists and the active network reports both
	        // isConnected and the CONNECTED state.
	        if (networkInfo != null && networkInfo.isConnected()) {  
	            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {  
	                return true;  
	            }  
	        }  
	    }  
	  
	    return false;  
	}
	
	public static boolean isValidUserName(String username) {
		if (!RegexUtils.isValidUserName(username)) {
			return false;
		}
		
		// Beyond passing the regex, a name needs at least five characters.
		if (username.length() > 4) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isValidEmail(String email) {
		return RegexUtils.checkEmail(email);
	}
	
	public static boolean isValidPassword(String password) {
		return RegexUtils.checkUserPasswordLength(password);
	}
	
	/** 获取app版本名(versionName) */
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the app's own package cannot be found, in which case "V1.0" is
		// returned as the version name.
		return "V1.0";
	}
}
