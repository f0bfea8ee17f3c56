/*
 * Read-only holder for one section: long id, title, content and an int pos, each exposed through a
 * getter.
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 段落
public class SectionParser {

	private long id;
	private String title;
	private String content;
	private int pos;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getPos() {
		return pos;
	}
}
