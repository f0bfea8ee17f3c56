/*
 * ORMLite row for a section with its own generated id, the server id as an ordinary column, a
 * collect flag, and a link to its Touzibao.
 */
package cn.com.talbetec.touzibao_android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// 段落
@DatabaseTable
public class Section {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long server_id;
	@DatabaseField
	public String title;
	@DatabaseField
	public String content;
	@DatabaseField
	public int pos;
	@DatabaseField
	public boolean is_collect;
	/**
	 * Stored as the issue's id in touzibao_id; the issue is loaded whenever a Section is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "touzibao_id")
	public Touzibao touzibao;
}
