/*
 * Creates a DownloadManager on the first call and returns that same instance on every later call.
 */
package cn.net.melrevik.portal.mobile.download;

import android.content.Context;

/**
 * Holds the one DownloadManager of the process.
 */
public class DownloadService {

	private static DownloadManager downloadManager;

	public static DownloadManager getDownloadManager(Context context) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager();
		}
		return downloadManager;
	}
}
