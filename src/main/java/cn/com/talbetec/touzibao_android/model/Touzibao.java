/*
 * ORMLite row for an issue with a local generated id, the server id as an ordinary column,
 * creation and update times as longs, and a collection of its sections.
 */
package cn.com.talbetec.touzibao_android.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

// 投资早知道
@DatabaseTable
public class Touzibao {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long server_id;
	@DatabaseField
	public String t_index;
	@DatabaseField
	public long created_at;
	@DatabaseField
	public long updated_at;
	/**
	 * Not marked eager, so the sections are read from the database when the collection is
	 * iterated.
	 */
	@ForeignCollectionField
	public ForeignCollection<Section> sections;
}
