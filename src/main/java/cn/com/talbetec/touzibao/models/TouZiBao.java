/*
 * ORMLite row for one issue, keyed by the server's id. Its sections are loaded eagerly together
 * with it, which lets the sections screen copy and sort them right after reading the issue.
 */
package cn.com.talbetec.touzibao.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One issue; server_id is the server's id and the primary key.
 */
@DatabaseTable(tableName = "TouZiBaos")
public class TouZiBao {

    @DatabaseField(columnName = "server_id", id = true)
    public long server_id;
    @DatabaseField(columnName = "t_index")
    public String t_index;
    /**
     * Filled from the Section rows whose touzibao column points at this issue.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<Section> sections;
}
