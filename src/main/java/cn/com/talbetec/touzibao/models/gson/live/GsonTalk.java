/*
 * One discussion entry of a live, with answers left untyped as Object.
 */
package cn.com.talbetec.touzibao.models.gson.live;

public class GsonTalk {
    public long id;
    public String content;
    public String user_name;
    public String avatar;
    public long created_at;
    public Object answers[];
}
