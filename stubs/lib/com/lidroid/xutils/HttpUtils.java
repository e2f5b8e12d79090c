// Stand-in for xUtils 2's HttpUtils: requests and downloads over HttpURLConnection on background threads,
// with the cookies of the configured store; every callback is delivered on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class HttpUtils {
	private static final Executor EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread thread = new Thread(r, "HttpUtils");
		thread.setDaemon(true);
		return thread;
	});

	private int timeout = 15000;
	private CookieStore cookieStore;

	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public HttpUtils configCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
		return this;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	/** The reply body text is the result (T is String). */
	@SuppressWarnings("unchecked")
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		HttpHandler<T> handler = new HttpHandler<T>();
		EXECUTOR.execute(() -> {
			deliver(handler, callBack::onStart);
			HttpURLConnection conn = null;
			try {
				conn = open(method, url, params, 0);
				int code = respond(conn);
				if (code / 100 != 2) {
					fail(handler, callBack, new HttpException(code + " " + conn.getResponseMessage()));
					return;
				}
				ResponseInfo<T> info = new ResponseInfo<T>((T) readText(conn), code);
				deliver(handler, () -> callBack.onSuccess(info));
			} catch (Exception e) {
				fail(handler, callBack, new HttpException(e));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
		return handler;
	}

	/**
	 * Streams the body of a GET of url to target (with autoResume, appended to a partial target when the server
	 * answers 206), calling onLoading as bytes arrive; with autoRename the file then takes the name of the reply's
	 * Content-Disposition filename in the same folder, replacing a file of that name. onSuccess gets the final file.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>();
		EXECUTOR.execute(() -> {
			deliver(handler, callBack::onStart);
			HttpURLConnection conn = null;
			try {
				File file = new File(target);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				long from = autoResume && file.isFile() ? file.length() : 0;
				conn = open(HttpRequest.HttpMethod.GET, url, null, from);
				int code = respond(conn);
				if (code / 100 != 2) {
					fail(handler, callBack, new HttpException(code + " " + conn.getResponseMessage()));
					return;
				}
				if (code != HttpURLConnection.HTTP_PARTIAL) {
					from = 0;
				}
				long length = conn.getContentLengthLong();
				long total = length < 0 ? -1 : from + length;
				long current = from, shown = -1;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, from > 0)) {
					byte[] buffer = new byte[8192];
					for (int n; !handler.isCancelled() && (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						current += n;
						long step = total > 0 ? current * 100 / total : current;
						if (step != shown) {
							shown = step;
							long loaded = current;
							deliver(handler, () -> callBack.onLoading(total, loaded, false));
						}
					}
				}
				if (handler.isCancelled()) {
					return;
				}
				String name = autoRename ? fileName(conn.getHeaderField("Content-Disposition")) : null;
				if (name != null) {
					File renamed = new File(file.getParentFile(), name);
					if (!renamed.equals(file)) {
						renamed.delete();
						if (file.renameTo(renamed)) {
							file = renamed;
						}
					}
				}
				ResponseInfo<File> info = new ResponseInfo<File>(file, code);
				deliver(handler, () -> callBack.onSuccess(info));
			} catch (Exception e) {
				fail(handler, callBack, new HttpException(e));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
		return handler;
	}

	private static void deliver(HttpHandler<?> handler, Runnable callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!handler.isCancelled()) {
				callback.run();
			}
		});
	}

	private static void fail(HttpHandler<?> handler, RequestCallBack<?> callBack, HttpException error) {
		deliver(handler, () -> callBack.onFailure(error, error.getMessage()));
	}

	private HttpURLConnection open(HttpRequest.HttpMethod method, String url, RequestParams params, long from)
			throws IOException {
		if (params != null && !params.getQueryStringParams().isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params.getQueryStringParams(), "UTF-8");
		}
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod(method.name());
		String cookies = cookieHeader(u);
		if (cookies.length() > 0) {
			conn.setRequestProperty("Cookie", cookies);
		}
		if (from > 0) {
			conn.setRequestProperty("Range", "bytes=" + from + "-");
		}
		if (method == HttpRequest.HttpMethod.POST) {
			byte[] body = params == null ? new byte[0]
					: URLEncodedUtils.format(params.getBodyParams(), "UTF-8").getBytes("UTF-8");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		return conn;
	}

	/** The unexpired cookies of the store whose domain and path match the url, as a Cookie header. */
	private String cookieHeader(URL url) {
		StringBuilder header = new StringBuilder();
		if (cookieStore == null) {
			return "";
		}
		Date now = new Date();
		String host = url.getHost().toLowerCase(Locale.US);
		String path = url.getPath().isEmpty() ? "/" : url.getPath();
		for (Cookie cookie : cookieStore.getCookies()) {
			String domain = cookie.getDomain() == null ? host : cookie.getDomain().toLowerCase(Locale.US);
			if (domain.startsWith(".")) {
				domain = domain.substring(1);
			}
			if (cookie.isExpired(now) || !(host.equals(domain) || host.endsWith("." + domain))
					|| (cookie.getPath() != null && !path.startsWith(cookie.getPath()))) {
				continue;
			}
			if (header.length() > 0) {
				header.append("; ");
			}
			header.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
		}
		return header.toString();
	}

	/** Reads the status and keeps the reply's Set-Cookie cookies in the store. */
	private int respond(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		for (int i = 1; cookieStore != null && conn.getHeaderFieldKey(i) != null; i++) {
			if (!"Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
				continue;
			}
			for (HttpCookie received : HttpCookie.parse(conn.getHeaderField(i))) {
				BasicClientCookie cookie = new BasicClientCookie(received.getName(), received.getValue());
				cookie.setDomain(received.getDomain() == null ? conn.getURL().getHost() : received.getDomain());
				cookie.setPath(received.getPath() == null ? "/" : received.getPath());
				if (received.getMaxAge() >= 0) {
					cookie.setExpiryDate(new Date(System.currentTimeMillis() + received.getMaxAge() * 1000));
				}
				cookieStore.addCookie(cookie);
			}
		}
		return code;
	}

	private static String readText(HttpURLConnection conn) throws IOException {
		String type = conn.getContentType();
		int at = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
		String charset = at < 0 ? "UTF-8" : type.substring(at + 8).split(";")[0].replace("\"", "").trim();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		}
		return new String(out.toByteArray(), charset);
	}

	/** The filename of a Content-Disposition header (its last path part), or null. */
	private static String fileName(String disposition) {
		int at = disposition == null ? -1 : disposition.toLowerCase(Locale.US).indexOf("filename=");
		if (at < 0) {
			return null;
		}
		String name = new File(disposition.substring(at + 9).split(";")[0].replace("\"", "").trim()).getName();
		return name.isEmpty() ? null : name;
	}
}
