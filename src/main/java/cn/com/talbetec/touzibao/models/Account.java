/*
 * Static helpers over the private "account" preferences file, fetched through the given Context on
 * every call. Sign-in status is derived rather than stored: it is true only while the saved access
 * token is non-empty.
 */
package cn.com.talbetec.touzibao.models;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.talbetec.touzibao.models.gson.GsonAccount;

/**
 * The signed-in account, kept in the "account" preferences by DataService.
 */
public class Account {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Writes nickname, paid flag and token in one commit. account.user_info and
     * account.touzibao_account must be non-null, because both are dereferenced.
     */
    public static void setAccount(Context context, GsonAccount account) {
        getPreferences(context).edit()
                .putString("nickname", account.user_info.nickname)
                .putBoolean("is_valid", account.touzibao_account.is_valid)
                .putString("access_token", account.access_token)
                .commit();
    }

    /**
     * Replaces only the token and leaves the nickname and paid flag as they were.
     */
    public static void setAccessToken(Context context, String access_token) {
        getPreferences(context).edit().putString("access_token", access_token).commit();
    }

    public static String getAccessToken(Context context) {
        return getPreferences(context).getString("access_token", "");
    }

    public static String getUserNickName(Context context) {
        return getPreferences(context).getString("nickname", "");
    }

    /**
     * An absent token reads as empty, so a fresh install counts as signed out.
     */
    public static boolean getUserLoginStatus(Context context) {
        return getAccessToken(context).length() > 0;
    }

    public static boolean isValidAccount(Context context) {
        return getPreferences(context).getBoolean("is_valid", false);
    }
}
