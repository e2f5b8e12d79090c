/*
 * Sends GET and POST requests through one xUtils HttpUtils client, and file downloads through the
 * app's DownloadManager, after prefixing each relative path with the portal server address. The
 * client uses an 8-second timeout and a preference-backed cookie store seeded with one fixed
 * cookie, so every request made through this object shares those cookies. getInstance keeps the
 * first instance it builds, and the constructor needs an Activity context because it reads the
 * application object from it. A download URL gets the current user's token as a query parameter
 * when a user is logged in.
 */
package cn.net.melrevik.portal.mobile.dao;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.download.DownloadManager;
import cn.net.melrevik.portal.mobile.download.DownloadService;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.io.File;

import org.apache.http.impl.cookie.BasicClientCookie;

public class XUtilsHttp {
	private Context context;
	/**
	 * Built on the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static XUtilsHttp instance = null;
	private HttpUtils httpUtil;
	private PreferencesCookieStore preferencesCookieStore;
	private YLApplication application;
	private DownloadManager downloadManager;

	public static XUtilsHttp getInstance(Context context) {
		if (instance == null) {
			instance = new XUtilsHttp(context);
		}
		return instance;
	}

	/**
	 * The context must be an Activity; any other Context makes the cast throw ClassCastException.
	 */
	public XUtilsHttp(Context context) {
		this.context = context;
		application = (YLApplication) ((Activity) context).getApplication();
		downloadManager = DownloadService.getDownloadManager(context);
		preferencesCookieStore = new PreferencesCookieStore(context);
		// Adds a fixed cookie for the mapi.example domain and root path to the store before the
		// client is configured, so it is there for requests from the start.
		BasicClientCookie newCookie = new BasicClientCookie("menhu_cookie",
				"cookie_value");
		
		newCookie.setDomain("mapi.example");
		newCookie.setPath("/");
		
        preferencesCookieStore.addCookie(newCookie);
        
		httpUtil = new HttpUtils();
		// Timeout in milliseconds, that is 8 seconds.
		httpUtil.configTimeout(8000);
		httpUtil.configCookieStore(preferencesCookieStore);
	}

	//不带参数的get
	public void get(String url, RequestCallBack<String> callBack) {
		httpUtil.send(HttpRequest.HttpMethod.GET, getAbsoluteUrl(url), callBack);
	}
	
	//带参数的get
	public void get(String url, RequestParams params,
			RequestCallBack<String> callBack) {
		httpUtil.send(HttpRequest.HttpMethod.GET, getAbsoluteUrl(url), params,
				callBack);
	}

	public void post(String url, RequestCallBack<String> callBack) {
		httpUtil.send(HttpRequest.HttpMethod.POST, getAbsoluteUrl(url), callBack);
	}

	public void post(String url, RequestParams params,
			RequestCallBack<String> callBack) {
		httpUtil.send(HttpRequest.HttpMethod.POST, getAbsoluteUrl(url), params,
				callBack);
	}

	/**
	 * 这里是获得完整的url路径
	 * 
	 * @param relativeUrl
	 *            相对路径.
	 */
	public String getAbsoluteUrl(String relativeUrl) {
		 // Plain concatenation with no check, so relativeUrl must be a path relative to the server
		 // address, carrying any separator it needs.
		 return Constants.getPortalServer() + relativeUrl;
	}

	/**
	 * 处理http错误的地方
	 * */
	public void doWithHttpFailure(int badCode) {
		switch (badCode) {
		default:
			break;
		}
	}

	public void download(RequestCallBack<File> callBack, String saveFilePath,
			String fileName, String relativeUrl) {

		// Chooses ? or & by whether the URL already has a query: files/a.apk becomes
		// files/a.apk?c_s_t=<token>, while files/a.apk?v=2 becomes files/a.apk?v=2&c_s_t=<token>.
		// With no current user the URL is left unchanged.
		String url = getAbsoluteUrl(relativeUrl);
		// 已登录时在url上附加token
		if (url.contains("?")) {
			if (application.getCurrentUser() == null) {
				url += "";
			} else {
				url += "&c_s_t=" + application.getCurrentUser().getToken();
			}
		} else {
			if (application.getCurrentUser() == null) {
				url += "";
			} else {
				url += "?c_s_t=" + application.getCurrentUser().getToken();
			}
		}
		// Logs the URL rebuilt from relativeUrl, so the token is not written to the log.
		Log.d("download url: ", getAbsoluteUrl(relativeUrl));
		try {
			downloadManager.addNewDownload(url, fileName, saveFilePath, true,
					true, callBack);
		} catch (DbException e) {
			e.printStackTrace();
			// A database error while registering the download reaches the caller through
			// onFailure, wrapped in an HttpException, so it is handled like a network failure.
			callBack.onFailure(new HttpException(e), e.getMessage());
		}
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

}
