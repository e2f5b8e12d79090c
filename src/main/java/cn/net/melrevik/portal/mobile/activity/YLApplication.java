/*
 * Holds process-wide state. At start it recomputes the storage paths and sets up the global
 * ImageLoader with an unlimited disk cache in CACHE_PHOTO_PATH. It also keeps the logged-in user,
 * which activities and fragments read through getCurrentUser.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.app.Application;

import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.User;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class YLApplication extends Application {

	/** 当前登录用户，未登录为null */
	private User user;
	private Object manager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the config is built, because the disk cache directory comes from
		// CACHE_PHOTO_PATH.
		Constants.initPaths();
		// 图片缓存放在CACHE_PHOTO_PATH下，清除缓存时一并清除
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(Constants.CACHE_PHOTO_PATH)))
				.build();
		// This must be done once before any ImageLoader display call.
		ImageLoader.getInstance().init(config);
	}

	public User getCurrentUser() {
		// Returns null until setUser is called. Code elsewhere reads null as guest: the login gate
		// and the Constants user helpers.
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setManager(Object manager) {
		this.manager = manager;
	}
}
