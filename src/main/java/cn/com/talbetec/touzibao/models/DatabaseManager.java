/*
 * Lazily creates one shared DatabaseOpenHelper and hands out ORMLite DAOs from it, rethrowing any
 * SQLException as a RuntimeException. getResultsForType reads every row of an example object's
 * class, ordered by one column.
 */
package cn.com.talbetec.touzibao.models;

import android.content.Context;

import cn.com.talbetec.touzibao_android.database.DatabaseOpenHelper;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {

    private static DatabaseOpenHelper mDatabaseOpenHelper = null;

    public static <D extends Dao<T, ?>, T> D get_Dao(Context context, Class<T> clazz) {
        if (mDatabaseOpenHelper == null) {
            // Built from the application context, so the static helper does not keep an activity
            // alive.
            mDatabaseOpenHelper = new DatabaseOpenHelper(context.getApplicationContext());
        }
        try {
            return mDatabaseOpenHelper.getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getResultsForType(Context context, T type, String column, boolean ascending) throws SQLException {
        // The table is chosen from the runtime class of the passed instance; the object's field
        // values play no part in the query.
        Dao<T, ?> dao = get_Dao(context, (Class<T>) type.getClass());
        return dao.query(dao.queryBuilder().orderBy(column, ascending).prepare());
    }
}
