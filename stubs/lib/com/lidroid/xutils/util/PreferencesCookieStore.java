// Stand-in for xUtils 2's PreferencesCookieStore: a CookieStore kept in SharedPreferences, so a cookie survives a restart.
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "CookiePrefsFile";
	private static final String COOKIES = "cookies";

	private final SharedPreferences prefs;
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	public PreferencesCookieStore(Context context) {
		prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		try {
			JSONArray saved = new JSONArray(prefs.getString(COOKIES, "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject o = saved.getJSONObject(i);
				BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.optString("value", null));
				cookie.setDomain(o.optString("domain", null));
				cookie.setPath(o.optString("path", null));
				if (o.has("expiry")) {
					cookie.setExpiryDate(new Date(o.getLong("expiry")));
				}
				cookies.put(key(cookie), cookie);
			}
		} catch (JSONException e) {
			// an unreadable store starts empty
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie.isExpired(new Date())) {
			cookies.remove(key(cookie));
		} else {
			cookies.put(key(cookie), cookie);
		}
		save();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		for (Iterator<Cookie> it = cookies.values().iterator(); it.hasNext();) {
			if (it.next().isExpired(date)) {
				it.remove();
				removed = true;
			}
		}
		if (removed) {
			save();
		}
		return removed;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		save();
	}

	private static String key(Cookie cookie) {
		return cookie.getName() + cookie.getDomain();
	}

	private void save() {
		JSONArray saved = new JSONArray();
		try {
			for (Cookie cookie : cookies.values()) {
				JSONObject o = new JSONObject();
				o.put("name", cookie.getName());
				o.put("value", cookie.getValue());
				o.put("domain", cookie.getDomain());
				o.put("path", cookie.getPath());
				if (cookie.getExpiryDate() != null) {
					o.put("expiry", cookie.getExpiryDate().getTime());
				}
				saved.put(o);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString(COOKIES, saved.toString()).apply();
	}
}
