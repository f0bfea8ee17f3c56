/*
 * Gson target for one live session together with its list of talks.
 */
package cn.com.talbetec.touzibao.models.gson.live;

public class GsonStockLiveSpecify {

    public Live live;

    /**
     * Same fields as GsonStockLives.GsonLive except user_name, plus the talks array of GsonTalk
     * entries.
     */
    public class Live{
        public long id;
        public long start_at;
        public long end_at;
        public String title;
        public String image;
        public int status;
        public int type;
        public GsonTalk talks[];
    }

}
