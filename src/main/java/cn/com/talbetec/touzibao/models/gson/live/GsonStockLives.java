/*
 * Gson target for a list of live sessions without their talks.
 */
package cn.com.talbetec.touzibao.models.gson.live;

public class GsonStockLives {
    public GsonLive lives[];

    /**
     * Its fields line up with the Live table columns, with id matching Live's server id column.
     */
    public class GsonLive{
        public long id;
        public long start_at;
        public long end_at;
        public String title;
        public String image;
        public int status;
        public int type;
        public String user_name;
    }

}
