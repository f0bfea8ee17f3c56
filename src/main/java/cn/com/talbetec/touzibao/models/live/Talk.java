/*
 * ORMLite entity for the Talks table, holding one row per discussion message of a live, keyed by
 * the server's id. It points to its live through live_id, and the column names come from the
 * nested DATABASE constants.
 */
package cn.com.talbetec.touzibao.models.live;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * # 讨论
 */
@DatabaseTable(tableName = "Talks")
public class Talk {

    /**
     * A plain long column, not an ORMLite foreign field, so the database does not check that a
     * live with this id exists.
     */
    @DatabaseField(canBeNull = false, columnName = DATABASE.LIVE_ID, dataType = DataType.LONG)
    public long live_id;
    @DatabaseField(columnName = DATABASE.CREATED_AT, dataType = DataType.LONG)
    public long created_at;
    /**
     * content, user_name and avatar are declared not null, so saving a talk with any of them null
     * fails at the database.
     */
    @DatabaseField(canBeNull = false, columnName = DATABASE.CONTENT, dataType = DataType.STRING)
    public String content;
    @DatabaseField(canBeNull = false, columnName = DATABASE.USER_NAME, dataType = DataType.STRING)
    public String user_name;
    @DatabaseField(canBeNull = false, columnName = DATABASE.AVATAR, dataType = DataType.STRING)
    public String avatar;
    /**
     * this is server id
     */
    @DatabaseField(columnName = DATABASE.SERVER_ID, canBeNull = false, id = true, dataType = DataType.LONG)
    public long server_id;

    public interface DATABASE {
        String LIVE_ID = "live_id";
        String CONTENT = "content";
        String USER_NAME = "user_name";
        String AVATAR = "avatar";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        /**
         * Maps server_id onto the primary-key column "id", so each server id can appear only once
         * in Talks.
         */
        String SERVER_ID = "id";
        String TYPE = "type";
    }
}
