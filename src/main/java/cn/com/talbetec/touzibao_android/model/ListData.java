/*
 * Plain holder for one list row: an int id, an int photo, and date and weekday text, each with a
 * getter and setter.
 */
package cn.com.talbetec.touzibao_android.model;

// 列表项：期刊的 id、日期、星期与图标
public class ListData {

	private int id;
	private int photo;
	private String date;
	private String week;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPhoto() {
		return photo;
	}

	public void setPhoto(int photo) {
		this.photo = photo;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}
}
