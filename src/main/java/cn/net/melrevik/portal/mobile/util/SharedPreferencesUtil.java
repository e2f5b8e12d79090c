/*
 * Static accessors for small values kept in private SharedPreferences files, one file and key per
 * value. Home style and skin are ints; account, user id and client id are strings; and the plugin
 * list JSON is cached per user. Setters use commit, and getters return a default when nothing is
 * stored. Account and user id share the "user" file under different keys.
 */
package cn.net.melrevik.portal.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * commit() writes synchronously.
     */
    public static void setHomeStyle(Context context, int homeStyle) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ks_theme_style", Context.MODE_PRIVATE).edit();
        editor.putInt("theme_value", homeStyle);
        editor.commit();
    }

    public static int getHomeStyle(Context context) {
        // Returns 0 when no style was ever saved.
        return context.getSharedPreferences("ks_theme_style", Context.MODE_PRIVATE).getInt("theme_value", 0);
    } public static void setAppSkin(Context context, int skinId) {
        // The skin id lives in its own file, apart from the home style.
        SharedPreferences.Editor editor = context.getSharedPreferences("ks_app_skin", Context.MODE_PRIVATE).edit();
        editor.putInt("skin_id", skinId);
        editor.commit();
    }

    public static int getAppSkin(Context context) {
        return context.getSharedPreferences("ks_app_skin", Context.MODE_PRIVATE).getInt("skin_id", 0);
    }

    /**
     * 设置账号
     * @param context
     * @param account
     */
    public static void setUserAccount(Context context, String account){
        SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
        editor.putString("account_value", account);
        editor.commit();
    }
    public static String getUserAccount(Context context) {
        // An empty string means no account has been stored.
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("account_value", "");
    }

    public static void setUserId(Context context, String userId){
        SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
        editor.putString("user_id", userId);
        editor.commit();
    }

    public static String getUserId(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_id", "");
    }
    public static void setClientId(Context context, String clientId){
        SharedPreferences.Editor editor = context.getSharedPreferences("ks_client_id", Context.MODE_PRIVATE).edit();
        editor.putString("client_id", clientId);
        editor.commit();
    }

    public static String getClientId(Context context) {
        return context.getSharedPreferences("ks_client_id", Context.MODE_PRIVATE).getString("client_id", "");
    }
    public static void setPluginListData(Context context, String customUserId, String data){
        SharedPreferences.Editor editor = context.getSharedPreferences("ks_plugin_list", Context.MODE_PRIVATE).edit();
        // Each user id is its own key, so plugin lists for different users are kept apart and a
        // second save for the same user replaces the first.
        editor.putString(customUserId,data);
        editor.commit();
    }
    public static String getPluginListData(Context context, String customUserId) {
        // The "[]" default is an empty JSON array, so passing it to PluginListParser.parser yields
        // an empty list.
        return context.getSharedPreferences("ks_plugin_list", Context.MODE_PRIVATE).getString(customUserId,"[]");
    }

}
