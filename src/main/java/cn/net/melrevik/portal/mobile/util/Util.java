/*
 * Static helpers for plugin files, assets, images and the screen. Plugin checks build paths from
 * the Constants download and unzip folders plus the plugin id. File helpers quietly accept missing
 * paths: listing gives an empty list and deleting does nothing. Bitmaps are decoded at a reduced
 * power-of-two sample size.
 */
package cn.net.melrevik.portal.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.net.melrevik.portal.mobile.dao.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Util {

    // 插件压缩包是否已下载
    public static boolean isFileExists(String pluginId) {
        // For id "news" this tests the download folder plus "news.zip".
        return new File(Constants.JS_DOWNLOAD_PATH + pluginId + ".zip").exists();
    }

    // 插件是否已解压
    public static boolean isUnzipFileExists(String pluginId) {
        return new File(Constants.JS_UNZIP_PATH + pluginId).exists();
    }

    public static boolean isPathFileExists(String path) {
        return new File(path).exists();
    }

    // 删除文件或目录（含其内容），不存在时不做处理
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void createFolder(String path) {
        new File(path).mkdirs();
    }

    /**
     * 将assets中的文件复制到目标目录
     */
    public static void copy(Context context, String assetName, String destFolder) throws IOException {
        // The folder is made first so that opening the output file does not fail on a missing
        // directory.
        createFolder(destFolder);
        InputStream in = context.getAssets().open(assetName);
        OutputStream out = new FileOutputStream(new File(destFolder, assetName));
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed in finally, so they are closed even when a read or write
            // fails midway.
            out.close();
            in.close();
        }
    }

    // 目录下各文件（夹）的名称，目录不存在时为空
    public static List<String> getDirectoryFileNameList(String folder) {
        List<String> names = new ArrayList<String>();
        // File.list gives null when the folder is missing or is not a directory.
        String[] list = new File(folder).list();
        if (list != null) {
            for (String name : list) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * 按目标宽高缩小采样解码图片
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size into options; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // The sample size doubles while both halved sides still reach the request. For a 4000x3000
        // image and 1000x1000: at 2 the sides are 2000x1500, so it doubles; at 4, 3000/4 = 750 is
        // below 1000, so it stays 2.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // 读取SD卡上的文件，失败时返回null
    public static InputStream getInputStreamFromSdCard(String path) {
        try {
            // The caller must close the returned stream.
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 退出应用：关闭所有打开的Activity
    public static void appExit() {
        MHActivityManager.getInstance().exit();
    }
}
