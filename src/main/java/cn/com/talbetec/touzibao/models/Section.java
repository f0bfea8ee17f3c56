package cn.com.talbetec.touzibao.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One section of an issue; server_id is the server's id and the primary key.
 */
@DatabaseTable(tableName = "Sections")
public class Section {

    /**
     * The server id is the key, so createOrUpdate overwrites a section the server sends again.
     */
    @DatabaseField(columnName = "server_id", id = true)
    public long server_id;
    @DatabaseField(columnName = "touzibao", foreign = true, foreignAutoRefresh = true)
    public TouZiBao touzibao;
    @DatabaseField(columnName = "title")
    public String title;
    @DatabaseField(columnName = "content")
    public String content;
    /**
     * Display order; TouZiBaoSectionsActivity sorts ascending by it.
     */
    @DatabaseField(columnName = "pos")
    public int pos;
}
