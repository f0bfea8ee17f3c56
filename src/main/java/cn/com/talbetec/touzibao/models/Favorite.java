/*
 * ORMLite row for a saved section. The section's server id is the primary key, so each section has
 * at most one row. Title, content and t_index are copied in, beside a foreign link that is loaded
 * whenever a Favorite is read.
 */
package cn.com.talbetec.touzibao.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A favorite section, keyed by the section's server id.
 */
@DatabaseTable(tableName = "Favorites")
public class Favorite {

    @DatabaseField(columnName = "section_server_id", id = true)
    public long section_server_id;
    @DatabaseField(columnName = "t_index")
    public String t_index;
    @DatabaseField(columnName = "title")
    public String title;
    @DatabaseField(columnName = "content")
    public String content;
    @DatabaseField(columnName = "section", foreign = true, foreignAutoRefresh = true)
    public Section section;
}
