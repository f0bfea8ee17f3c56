/*
 * One push message entry, whose created_at arrives as a string, not a long.
 */
package cn.com.talbetec.touzibao.models.gson.pushmessages;

public class GsonPushMessage {
    public String message_id;
    public String title;
    public String content;
    public String created_at;
    public String id;
}
