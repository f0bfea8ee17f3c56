package cn.com.talbetec.touzibao_android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// 套餐
@DatabaseTable
public class Plan {

	/**
	 * Assigned by the database when the row is created.
	 */
	@DatabaseField(generatedId = true)
	public int id;
}
