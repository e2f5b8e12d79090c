/*
 * Reads settings from two places. getPropertiesValue loads the bundled nativeplugin.properties
 * asset on every call. getProperties and setProperties use a properties file at a fixed app-data
 * path, which getSettingFile creates empty when absent. setProperties reads the whole file, sets
 * one key and writes everything back, so other keys survive an update.
 */
package cn.net.melrevik.portal.mobile.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesUtil {
    private static Properties settingProps;
    private static final String path = "/data/data/com.kangsai.menhu/setting.properties";

    public static String getPropertiesValue(Context context, String property) {
        String result = "";
        Properties properties = new Properties();
        try {
            AssetManager assetManager = context.getAssets();
            try (InputStream in = assetManager.open("nativeplugin.properties")) {
                properties.load(in);
            }
            // getProperty gives null for an absent key, so the result can be null even though it
            // starts as an empty string; a failed load leaves it empty.
            result = properties.getProperty(property);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setPropertiesValue(Context context, String value) {
        Properties properties = new Properties();
        try {
            AssetManager assetManager = context.getAssets();
            try (InputStream in = assetManager.open("application.properties")) {
                properties.load(in);
            }
            properties.put("", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取文本内容
     * @return
     */
    public static Properties getProperties() {
        Properties props = new Properties();
        // On a fresh install the file is created empty, so this returns an empty Properties rather
        // than failing.
        try (InputStream in = new FileInputStream(getSettingFile())) {
            props.load(in);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The last loaded set is also cached in settingProps.
        settingProps = props;
        return settingProps;
    }

    // 写入文本 添加属性列表
    public static void setProperties(String param, String value) {
        Properties props = new Properties();
        try {
            // Loading must finish before the same file is opened for output below, because
            // FileOutputStream truncates it; in the other order every existing entry would be
            // lost.
            try (InputStream in = new FileInputStream(getSettingFile())) {
                props.load(in);
            }
            OutputStream fos = new FileOutputStream(getSettingFile());
            Enumeration<?> names = props.propertyNames();// 得到所有属性名
            while (names.hasMoreElements()) {
                String strKey = (String) names.nextElement();
                if (!strKey.equals(param)) {
                    props.setProperty(strKey, props.getProperty(strKey));
                }
            }
            // This replaces any earlier value for param, and store writes the full set back with a
            // date header line.
            props.setProperty(param, value);
            try {
                props.store(fos, null);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getSettingFile() {
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
