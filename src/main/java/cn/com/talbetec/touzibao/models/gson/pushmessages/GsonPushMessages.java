/*
 * Gson wrapper whose push_messages array holds GsonPushMessage entries.
 */
package cn.com.talbetec.touzibao.models.gson.pushmessages;

public class GsonPushMessages {
    public GsonPushMessage push_messages[];
}
