/*
 * ORMLite SQLite helper for touzibao.db at schema version 2. onCreate creates tables for eight
 * entity classes from two model packages, and skips any table that already exists. onUpgrade drops
 * only the Plan, Section and Touzibao tables of this app's model package and then runs onCreate.
 * Those three tables are rebuilt empty, while the other five keep their rows. SQL errors are
 * printed and not rethrown.
 */
package cn.com.talbetec.touzibao_android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.talbetec.touzibao.models.Favorite;
import cn.com.talbetec.touzibao.models.TouZiBao;
import cn.com.talbetec.touzibao.models.live.Live;
import cn.com.talbetec.touzibao.models.live.Talk;
import cn.com.talbetec.touzibao_android.model.Plan;
import cn.com.talbetec.touzibao_android.model.Section;
import cn.com.talbetec.touzibao_android.model.Touzibao;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "touzibao.db";
	/**
	 * Raising this number makes Android call onUpgrade on existing installs, which empties the
	 * three dropped tables.
	 */
	private static final int DATABASE_VERSION = 2;

	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			//如果不存在，创建表
			TableUtils.createTableIfNotExists(connectionSource, Plan.class);
			TableUtils.createTableIfNotExists(connectionSource, Section.class);
			TableUtils.createTableIfNotExists(connectionSource, Touzibao.class);
			TableUtils.createTableIfNotExists(connectionSource, TouZiBao.class);
			// Written in full because the simple name Section already refers to the imported model
			// class.
			TableUtils.createTableIfNotExists(connectionSource, cn.com.talbetec.touzibao.models.Section.class);
			TableUtils.createTableIfNotExists(connectionSource, Favorite.class);
			TableUtils.createTableIfNotExists(connectionSource, Live.class);
			TableUtils.createTableIfNotExists(connectionSource, Talk.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// 删除旧表后重新创建
		try {
			// true tells ORMLite to ignore errors, so a missing table does not abort the drops.
			TableUtils.dropTable(connectionSource, Plan.class, true);
			TableUtils.dropTable(connectionSource, Section.class, true);
			TableUtils.dropTable(connectionSource, Touzibao.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Called after the try block, so the tables are recreated even if a drop failed.
		onCreate(db, connectionSource);

	}

}
