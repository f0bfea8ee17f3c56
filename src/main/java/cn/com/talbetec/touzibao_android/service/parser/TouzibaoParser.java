/*
 * Read-only holder for one issue: a long id, the t_index label, creation and update times as
 * longs, and its sections as SectionParser objects.
 */
package cn.com.talbetec.touzibao_android.service.parser;

import java.util.List;

// 一期投资宝
public class TouzibaoParser {

	private long id;
	private String t_index;
	private long created_at;
	private long updated_at;
	private List<SectionParser> sections;

	public long getId() {
		return id;
	}

	public String getT_index() {
		return t_index;
	}

	public long getCreated_at() {
		return created_at;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public List<SectionParser> getSections() {
		return sections;
	}
}
