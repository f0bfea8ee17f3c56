package cn.com.talbetec.touzibao.models.gson;

/**
 * Gson Entity of get TouZiBaos
 */
public class GsonTouZiBaos {
    /**
     * Response wrapper; the array stays null when the touzibaos key is absent.
     */
    public String access_token;
    public GsonTouZiBao touzibaos[];
}
