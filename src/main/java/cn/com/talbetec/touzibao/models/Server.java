/*
 * Builds request URLs by appending a path and query string to the base URL constant.
 */
package cn.com.talbetec.touzibao.models;

public class Server {

    public static final String URL = "http://api.news-app.example/1/";

    public static String makeUserSignInURL() {
        return URL + "users/sign_in";
    }

    public static String makeUserSignUpURL() {
        return URL + "users/sign_up";
    }

    /**
     * The token is placed in the query string exactly as given.
     */
    public static String makeTouZiBaoLatestURL(String access_token) {
        return URL + "touzibaos/latest?access_token=" + access_token;
    }

    /**
     * A since_id of 42 gives the base followed by stock_lives?since_id=42; the max_id variant
     * below differs only in the parameter name.
     */
    public static String makeSpecifyStockLivesURLforSinceId(long since_id) {
        return URL + "stock_lives?since_id=" + since_id;
    }

    public static String makeSpecifyStockLivesURLforMaxId(long max_id) {
        return URL + "stock_lives?max_id=" + max_id;
    }

    /**
     * The live's id becomes a path segment: ids 7 and 42 give stock_lives/7?since_id=42 after the
     * base.
     */
    public static String makeSpecifyStockLiveShowURLforSinceId(long stock_live_id, long since_id) {
        return URL + "stock_lives/" + stock_live_id + "?since_id=" + since_id;
    }

    public static String makeSpecifyStockLiveShowURLforMaxId(long stock_live_id, long max_id) {
        return URL + "stock_lives/" + stock_live_id + "?max_id=" + max_id;
    }

    public static String makeSpecifyPushMessagesURL(int count) {
        return URL + "push_messages?count=" + count;
    }

    /**
     * Appends max_id after count, joined by an ampersand.
     */
    public static String makeSpecifyPushMessagesforMaxIdURL(int count, long max_id) {
        return URL + "push_messages?count=" + count + "&max_id=" + max_id;
    }
}
