/*
 * Storage paths and portal addresses. Every path hangs off APP_ROOT_PATH on external storage and
 * ends in "/". Portal addresses come from system properties with fallbacks. isTokenUrl accepts
 * file: URLs and URLs whose host and port match either portal. Two helpers map the current user to
 * an id and a role, with guest defaults.
 */
package cn.net.melrevik.portal.mobile.dao;

import android.net.Uri;
import android.os.Environment;

import cn.net.melrevik.portal.mobile.activity.YLApplication;

public class Constants {

	/** 应用根目录 */
	public static String APP_ROOT_PATH;
	/** 插件压缩包下载目录 */
	public static String JS_DOWNLOAD_PATH;
	/** 插件解压目录 */
	public static String JS_UNZIP_PATH;
	/** 网页缓存目录 */
	public static String CACHE_PATH;
	/** 图片缓存目录 */
	public static String CACHE_PHOTO_PATH;

	static {
		// The paths are never null on first use, even before initPaths is called.
		initPaths();
	}

	/**
	 * 按当前外部存储计算各目录（均以"/"结尾），应用启动时调用
	 */
	public static void initPaths() {
		// Set first, since each later path is built from it.
		APP_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/portal/";
		JS_DOWNLOAD_PATH = APP_ROOT_PATH + "download/";
		JS_UNZIP_PATH = APP_ROOT_PATH + "plugins/";
		CACHE_PATH = APP_ROOT_PATH + "cache/";
		CACHE_PHOTO_PATH = APP_ROOT_PATH + "photo_cache/";
	}

	/** 门户服务器地址（系统属性 portal.server） */
	public static String getPortalServer() {
		return System.getProperty("portal.server", "http://203.0.113.185/");
	}

	/** 门户网页地址（系统属性 portal.web） */
	public static String getPortalWeb() {
		return System.getProperty("portal.web", "http://203.0.113.10/");
	}

	/** 可带上用户token的地址：本地页面（file:）或门户服务器、门户网页上的地址 */
	public static boolean isTokenUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:")) {
			return true;
		}
		// Only host (ignoring case) and port are compared; scheme and path are not. Uri.getPort
		// returns -1 when no port is given, so "host:80" does not match a base written without a
		// port.
		Uri target = Uri.parse(url);
		for (String portal : new String[] { getPortalServer(), getPortalWeb() }) {
			Uri base = Uri.parse(portal);
			// A URL with no host, such as a relative one, matches nothing.
			if (target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
					&& target.getPort() == base.getPort()) {
				return true;
			}
		}
		return false;
	}

	/** 插件入口页面路径 */
	public static String getPluginEnterPath(String pluginId) {
		// For pluginId "abc" the result is JS_UNZIP_PATH + "abc/index.html".
		return JS_UNZIP_PATH + pluginId + "/index.html";
	}

	/** 当前用户id，未登录为"guestID" */
	public static String getCustomUserId(YLApplication application) {
		return application.getCurrentUser() == null ? "guestID" : application.getCurrentUser().getUserId();
	}

	/** 当前用户角色，未登录为"guest" */
	public static String getCustomUserRole(YLApplication application) {
		return application.getCurrentUser() == null ? "guest" : application.getCurrentUser().getRole();
	}
}
