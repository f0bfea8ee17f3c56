/*
 * Wraps the ORMLite DAOs for Touzibao issues and their Section rows behind one process-wide
 * instance that shares one SQLite helper. Writes work like upserts keyed by server_id: addTouzibao
 * updates or creates a row and then reads it back, and addSection looks through the parent's
 * existing sections before it inserts. Reads build ordered queries, and some of them flatten the
 * results into maps of strings for list screens. Every method first checks that the helper is open
 * and returns null, or nothing, if it is not. close() clears the shared instance, so the next
 * getInstance builds a fresh helper.
 */
package cn.com.talbetec.touzibao_android.database;

import android.content.Context;

import cn.com.talbetec.touzibao_android.model.Section;
import cn.com.talbetec.touzibao_android.model.Touzibao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

	/**
	 * Shared instance, created lazily and cleared again by close().
	 */
	private static DatabaseManager mDatabaseManager = null;
	private DatabaseOpenHelper mDatabaseOpenHelper;
	private Dao<Section, Integer> mSection;
	private Dao<Touzibao, Integer> mTouzibao;

	private DatabaseManager(Context context) {
		// 获取数据帮助类实例
		mDatabaseOpenHelper = new DatabaseOpenHelper(
				context.getApplicationContext());
		try {
			// Both DAOs are created once here and reused by every method below.
			mSection = mDatabaseOpenHelper.getDao(Section.class);
			mTouzibao = mDatabaseOpenHelper.getDao(Touzibao.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 单例模式，获取实例方法
	public static DatabaseManager getInstance(Context context) {
		// Only the first caller's context is used, and the constructor keeps only its application
		// context.
		if (mDatabaseManager == null)
			mDatabaseManager = new DatabaseManager(context);
		return mDatabaseManager;
	}

	// 新增一个投资早知道
	public Touzibao addTouzibao(Touzibao touzibao) throws SQLException {
		Touzibao exist_touzibao = null;
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		// 获取数据库中重复数据
		exist_touzibao = getTouzibao(touzibao.server_id);

		// Rows are matched on server_id, not the local id; only t_index and the two timestamps are
		// copied, so other stored fields keep their values.
		if (exist_touzibao != null) {
			// 若已存在，修改该条数据
			exist_touzibao.t_index = touzibao.t_index;
			exist_touzibao.created_at = touzibao.created_at;
			exist_touzibao.updated_at = touzibao.updated_at;
			mTouzibao.update(exist_touzibao);
		} else {
			// 若不存在直接新建一条
			mTouzibao.create(touzibao);
		}
		// 再返回数据库种已经存在的数据
		return getTouzibao(touzibao.server_id);
	}

	// 新增一个段落
	public void addSection(Section section) throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return;
		}
		// Precondition: the parent issue must already be stored under section.touzibao.server_id,
		// for example through addTouzibao.
		Touzibao temp_touzibao = getTouzibao(section.touzibao.server_id);
		// 获取数据库中段落集合
		ForeignCollection<Section> exist_section = temp_touzibao.sections;
		// 标识新段落未存在过
		boolean isNewSection = true;
		// Linear scan of the parent's sections: the first one with the same server_id gets its
		// title, content and pos overwritten, and its other fields keep their stored values.
		for (Section temp : exist_section) {
			if (temp.server_id != section.server_id) {
				// 若标识不同则继续查找
				continue;
			}
			temp.title = section.title;
			temp.content = section.content;
			temp.pos = section.pos;
			// 保存已存在段落的修改
			mSection.update(temp);
			isNewSection = false;
			break;
		}
		// 是新数据则新建一条
		// Adding through the foreign collection inserts the row with its parent link set.
		if (isNewSection)
			exist_section.add(section);
	}

	// 获取最新的投资早知道
	public List<Touzibao> getTouzibao(int maxRows) throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		// 建立查询语句
		QueryBuilder<Touzibao, Integer> queryBuilder = mTouzibao
				.queryBuilder();
		// 排序
		queryBuilder.orderBy("t_index", false);
		// 取得数量
		queryBuilder.limit(maxRows);
		// 准备查询
		PreparedQuery<Touzibao> preparedQuery = queryBuilder.prepare();
		List<Touzibao> touzibaoList = mTouzibao.query(preparedQuery);
		return touzibaoList;
	}

	// 根据server_id获取早知道
	public Touzibao getTouzibao(long server_id) throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		Touzibao item = null;
		// 建立查询语句
		List<Touzibao> items = mTouzibao.queryForEq("server_id", server_id);
		// If several rows share a server_id, the loop leaves the last one the query returned; an
		// empty result gives null.
		Iterator<Touzibao> iterator = items.iterator();
		// 取出集合中最后一个数据
		while (iterator.hasNext()) {
			item = iterator.next();
		}
		return item;
	}

	// 根据早知道id获取早知道
	public Touzibao getTouzibaoById(int id) throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		Touzibao item = null;
		// 建立查询语句
		List<Touzibao> items = mTouzibao.queryForEq("id", id);
		// Same last-match rule as the server_id lookup, here on the local id column.
		Iterator<Touzibao> iterator = items.iterator();
		// 取出集合中最后一个数据
		while (iterator.hasNext()) {
			item = iterator.next();
		}
		return item;
	}

	// 获取某篇投资早知道中所有段落
	public List<Section> getSectionSet(int touzibao_id) throws SQLException {
		// Sections come back in ascending pos order.
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		// 根据id获取投资早知道
		Touzibao temp_touzibao = getTouzibaoById(touzibao_id);
		// 建立查询语句
		QueryBuilder<Section, Integer> sectionQueryBuilder = mSection
				.queryBuilder();
		// 查询条件，根据touzibao的id查询，比较时通过Touzibao的实例比较
		sectionQueryBuilder.where().eq("touzibao_id", temp_touzibao);
		// 排序
		sectionQueryBuilder.orderBy("pos", true);
		PreparedQuery<Section> sectionPreparedQuery = sectionQueryBuilder
				.prepare();
		// 查询
		List<Section> items = mSection.query(sectionPreparedQuery);
		return items;
	}

	// 根据server_id获取段落
	public Section getSection(long server_id) throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		Section item = null;
		// 建立查询语句
		List<Section> items = mSection.queryForEq("server_id", server_id);
		Iterator<Section> iterator = items.iterator();
		// 取出集合中最后一个数据
		while (iterator.hasNext()) {
			item = iterator.next();
		}
		return item;
	}

	// 根据栏目标题获取对应的早知道
	public List<Map<String, String>> getTouzibao(String title)
			throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		// 建立查询语句
		QueryBuilder<Section, Integer> queryBuilder = mSection
				.queryBuilder();
		// 查询条件，根据标题名称查询
		queryBuilder.where().eq("title", title);
		// 根据服务器id号降序排序
		queryBuilder.orderBy("server_id", false);
		PreparedQuery<Section> preparedQuery = queryBuilder
				.prepare();
		List<Section> sectionList = mSection.query(preparedQuery);
		// 存入 “索引 id ”键值对的列表
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		for (Section temp : sectionList) {
			Map<String, String> dataItem = new HashMap<String, String>();
			dataItem.put("t_index", temp.touzibao.t_index);
			dataItem.put("id", String.valueOf(temp.server_id));
			mapList.add(dataItem);
		}
		return mapList;
	}
	
	// 根据是否收藏获取段落
	public List<Map<String, String>> getTouzibao(boolean is_collect)
			throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		// 建立查询语句
		QueryBuilder<Section, Integer> queryBuilder = mSection
				.queryBuilder();
		// 查询条件，根据收藏是否收藏
		queryBuilder.where().eq("is_collect", is_collect);
		// 根据服务器id号降序排序
		queryBuilder.orderBy("server_id", false);
		PreparedQuery<Section> preparedQuery = queryBuilder
				.prepare();
		List<Section> sectionList = mSection.query(preparedQuery);
		// 存入 “索引 标题 id ”键值对的列表
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		for (Section temp : sectionList) {
			Map<String, String> dataItem = new HashMap<String, String>();
			dataItem.put("t_index", temp.touzibao.t_index);
			dataItem.put("title", temp.title);
			dataItem.put("server_id", String.valueOf(temp.server_id));
			mapList.add(dataItem);
		}
		return mapList;
	}

	// 获取所有栏目标题
	public List<String> getSection() throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return null;
		}
		// 建立查询语句
		QueryBuilder<Section, Integer> queryBuilder = mSection
				.queryBuilder();
		// 去除重复内容
		queryBuilder.distinct().selectColumns("title");
		// 根据pos排序，即栏目出现次序
		queryBuilder.orderBy("pos", true);
		PreparedQuery<Section> preparedQuery = queryBuilder
				.prepare();

		List<Section> sections = mSection.query(preparedQuery);
		// 储存标题的列表
		List<String> issues = new ArrayList<String>();
		for (Section section : sections) {
			issues.add(section.title);
		}
		return issues;
	}

	/**
	 * Saves every field of an already stored section, matched by its id.
	 */
	public void updateSection(Section section) throws SQLException {
		if (!mDatabaseOpenHelper.isOpen()) {
			return;
		}
		mSection.update(section);
	}

	//关闭数据库
	public void close() {
		// The static is cleared first so the next getInstance builds a new manager; this
		// instance's helper becomes null.
		mDatabaseManager = null;
		mDatabaseOpenHelper.close();
		mDatabaseOpenHelper = null;
	}

}
