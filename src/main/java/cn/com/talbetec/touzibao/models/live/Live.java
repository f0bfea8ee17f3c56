/*
 * ORMLite entity for the Lives table, holding one row per live session keyed by the server's id.
 * The column names come from the nested DATABASE constants, so the annotations and any queries
 * that use those constants refer to the same names.
 */
package cn.com.talbetec.touzibao.models.live;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Lives")
public class Live {

    /**
     * Named status codes for the prepare, begin and finish stages; the status field is a plain
     * int, and nothing here restricts it to these three values.
     */
    public static final int LIVE_STATUS_PREPARE = 0;
    public static final int LIVE_STATUS_BEGIN = 1;
    public static final int LIVE_STATUS_FINISH = 2;

    @DatabaseField(columnName = DATABASE.USER_NAME, dataType = DataType.STRING)
    public String user_name;
    @DatabaseField(columnName = DATABASE.START_AT, dataType = DataType.LONG)
    public long start_at;
    @DatabaseField(columnName = DATABASE.END_AT, dataType = DataType.LONG)
    public long end_at;
    @DatabaseField(columnName = DATABASE.TITLE, dataType = DataType.STRING)
    public String title;
    @DatabaseField(columnName = DATABASE.IMAGE, dataType = DataType.STRING)
    public String image;
    @DatabaseField(columnName = DATABASE.STATUS, dataType = DataType.INTEGER)
    public int status;
    /**
     * Stored as a LONG, while GsonLive and GsonStockLiveSpecify carry type as an int.
     */
    @DatabaseField(columnName = DATABASE.TYPE, dataType = DataType.LONG)
    public long type;
    /**
     * this is server id
     */
    @DatabaseField(columnName = DATABASE.SERVER_ID, canBeNull = false, id = true, dataType = DataType.LONG)
    public long server_id;

    public interface DATABASE {
        String USER_NAME = "user_name";
        String START_AT = "start_at";
        String END_AT = "end_at";
        String TITLE = "title";
        String IMAGE = "image";
        String STATUS = "status";
        String TYPE = "type";
        /**
         * The Java field is server_id but its column is named "id"; because that column is the
         * primary key, two lives with the same server id cannot both be stored.
         */
        String SERVER_ID = "id";
        String UPDATED_AT = "updated_at";
    }
}
