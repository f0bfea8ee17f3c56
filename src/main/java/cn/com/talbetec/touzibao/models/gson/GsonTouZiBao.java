package cn.com.talbetec.touzibao.models.gson;

/**
 * Gson Entity of get TouZiBao Detail
 */
public class GsonTouZiBao {
    public int id;
    public String t_index;
    /**
     * Null, not empty, when the sections key is absent from the JSON.
     */
    public GsonSection sections[];
    public long updated_at;
    public long created_at;
}
