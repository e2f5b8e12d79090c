package cn.net.melrevik.portal.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * Mode 0 is MODE_PRIVATE. commit() writes synchronously.
     */
    public static void setHomeStyle(Context context, int paramInt) {
        SharedPreferences.Editor localEditor = context.getSharedPreferences("ks_theme_style", 0).edit();
        localEditor.putInt("theme_value", paramInt);
        localEditor.commit();
    }

    public static int getHomeStyle(Context context) {
        // Defaults to 0 when no style has been saved.
        return context.getSharedPreferences("ks_theme_style", 0).getInt("theme_value", 0);
    } public static void setAppSkin(Context context, int skinId) {
        SharedPreferences.Editor localEditor = context.getSharedPreferences("ks_app_skin", 0).edit();
        localEditor.putInt("skin_id", skinId);
        localEditor.commit();
    }

    public static int getAppSkin(Context context) {
        // Defaults to 0 when no skin has been saved.
        return context.getSharedPreferences("ks_app_skin", 0).getInt("skin_id", 0);
    }

    /**
     * 设置账号
     * @param context
     * @param account
     */
    public static void setUserAccount(Context context, String account){
        SharedPreferences.Editor localEditor = context.getSharedPreferences("user", 0).edit();
        localEditor.putString("account_value", account);
        localEditor.commit();
    }
    public static String getUserAccount(Context context) {
        // Returns "" when no account has been saved.
        return context.getSharedPreferences("user", 0).getString("account_value", "");
    }

    /**
     * The account and the user id share the "user" preferences file but use separate keys.
     */
    public static void setUserId(Context context, String avatar){
        SharedPreferences.Editor localEditor = context.getSharedPreferences("user", 0).edit();
        localEditor.putString("user_id", avatar);
        localEditor.commit();
    }

    public static String getUserId(Context context) {
        return context.getSharedPreferences("user", 0).getString("user_id", "");
    }
    public static void setClientId(Context context, String avatar){
        SharedPreferences.Editor localEditor = context.getSharedPreferences("ks_client_id", 0).edit();
        localEditor.putString("client_id", avatar);
        localEditor.commit();
    }

    public static String getClientId(Context context) {
        return context.getSharedPreferences("ks_client_id", 0).getString("client_id", "");
    }
    /**
     * The plugin list is stored per user, keyed by the user id.
     */
    public static void setPluginListData(Context context, String customUserId, String data){
        SharedPreferences.Editor localEditor = context.getSharedPreferences("ks_plugin_list", 0).edit();
        localEditor.putString(customUserId,data);
        localEditor.commit();
    }
    public static String getPluginListData(Context context, String customUserId) {
        // Defaults to "[]", so an unknown user parses as an empty plugin list.
        return context.getSharedPreferences("ks_plugin_list", 0).getString(customUserId,"[]");
    }

}
