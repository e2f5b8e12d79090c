package cn.net.melrevik.portal.mobile.download;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts plugin downloads and keeps their handlers so that they can all be stopped.
 */
public class DownloadManager {

	/**
	 * One HttpUtils serves every download.
	 */
	private HttpUtils httpUtils = new HttpUtils();
	/**
	 * Holds every handler started since the last stopAllDownload, finished ones included.
	 */
	private List<HttpHandler<File>> handlers = new ArrayList<HttpHandler<File>>();

	/**
	 * Starts downloading url into target and keeps its handler (the target names the file;
	 * fileName is not used).
	 */
	public void addNewDownload(String url, String fileName, String target,
			boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) throws DbException {
		handlers.add(httpUtils.download(url, target, autoResume, autoRename, callback));
	}

	/**
	 * Cancels every download started here.
	 */
	public void stopAllDownload() throws DbException {
		for (HttpHandler<File> handler : handlers) {
			handler.cancel();
		}
		// Cleared after cancelling, so a later stop only touches newer downloads.
		handlers.clear();
	}
}
