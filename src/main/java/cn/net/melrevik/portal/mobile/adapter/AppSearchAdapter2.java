/*
 * Lists plugins from a search result, giving each an icon, a name and one button whose label
 * (install, update or uninstall) comes from comparing the plugin with its SQLite install record
 * and its unzip folder. A background thread checks the download-info table once a second and,
 * while any rows exist, posts to a main-thread Handler that calls notifyDataSetChanged, so getView
 * re-reads download progress from the database on each redraw. Tapping the button runs
 * MyClickListener: install or update deletes the old zip, writes a download-info row and starts an
 * HTTP download whose progress callbacks update that row. A successful download records the
 * plugin, unzips it on another thread and messages the other screens' static refresh handlers. The
 * polling loop runs until stopNotifyDataSetThread clears its flag.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_V_Activity;
import cn.net.melrevik.portal.mobile.activity.SearchActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;
import cn.net.melrevik.portal.mobile.view.PluginUninstallDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AppSearchAdapter2 extends BaseAdapter {
	/**
	 * Request path for plugin downloads; startDownload appends "?id=" and the plugin id.
	 */
	private String downloadUrl = "u/download";
	private List<Plugin> plugins;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Loop flag for the polling thread: set true in the constructor, cleared by
	 * stopNotifyDataSetThread.
	 */
	private boolean isActivityRun;
	private SqliteHelper sqliteHelper;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private XUtilsHttp xUtilsHttp;
	private YLApplication application;
	private String customUserId;
	private String customUserRole;
	/**
	 * Kept so stopNotifyDataSetThread can interrupt the thread's one-second sleep.
	 */
	private Thread thread;

	/**
	 * 定时器，更新UI
	 */
	private Handler mHandler = new Handler() {
		// Every message triggers a redraw whatever its what; the polling thread sends what 0. The
		// no-argument Handler binds to the looper of the thread that builds the adapter, so that
		// thread must have one.
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		};
	};

	/**
	 * Starts the polling thread at once, so progress redraws begin as soon as the adapter exists.
	 */
	public AppSearchAdapter2(Context context, List<Plugin> plugins, YLApplication application) {
		this.context = context;
		this.plugins = plugins;
		this.application = application;
		inflater = LayoutInflater.from(context);
		isActivityRun = true;
		sqliteHelper = new SqliteHelper(context);
		xUtilsHttp = XUtilsHttp.getInstance(context);
		customUserId = Constants.getCustomUserId(application);
		customUserRole = Constants.getCustomUserRole(application);
		imageLoader = ImageLoader.getInstance();
		startNotifyDataSetThread();
		// Shows white for an empty URI or a failed load, and caches icons in memory only.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.color.rgb_255_255_255).showImageOnFail(R.color.rgb_255_255_255).cacheInMemory(true).cacheOnDisk(false).build();
	}

	@Override
	public int getCount() {
		return plugins.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null and the next method returns 0; rows read plugins by position directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabling every row leaves the status button's own listener as the only tap target.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call without reusing convertView, so each polling redraw
		// also builds a new MyClickListener.
		AppHolder appHolder = new AppHolder();
		convertView = inflater.inflate(R.layout.item_manage_app, null);
		appHolder.iv_app_logo = (ImageView) convertView.findViewById(R.id.iv_app_logo);
		appHolder.pb_app_download = (ProgressBar) convertView.findViewById(R.id.pb_app_download);
		appHolder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
		appHolder.tv_app_status = (TextView) convertView.findViewById(R.id.tv_app_status);
		appHolder.tv_download_progress = (TextView) convertView.findViewById(R.id.tv_download_progress);
		convertView.setTag(appHolder);
		Plugin plugin = plugins.get(position);
		// Color.parseColor throws IllegalArgumentException unless getColor holds a valid colour
		// string such as "#1BA1E2".
		appHolder.iv_app_logo.setBackgroundColor(Color.parseColor(plugin.getColor()));
		appHolder.tv_app_name.setText(plugin.getTitle());
		appHolder.tv_app_status.setOnClickListener(new MyClickListener(appHolder, plugin, sqliteHelper, customUserId));
		
		String url = Constants.getPortalWeb() + "icon/" + plugin.getIcon();
		// 加载图片
		imageLoader.displayImage(url, appHolder.iv_app_logo, options);

		// Progress comes from the database, not from the listener, which is why redraws show live
		// progress. A value of 0 or less shows the waiting text, and 37 shows the downloading
		// label followed by "37%".
		PluginDownloadInfo info = sqliteHelper.getPluginDownloadInfoOutsideUpdateActivity(plugin.getPluginId());
		if (info != null) {
			if (info.getProgress() <= 0) {
				appHolder.pb_app_download.setProgress(0);
				appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_waitting));
			} else {
				appHolder.pb_app_download.setProgress(info.getProgress());
				appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + info.getProgress() + "%");
			}
		}

		// Tries the current user's record for this id and role first, then a record stored under
		// user id "admin".
		Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), customUserId, customUserRole);
		if (plugin_db == null) {
			plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), "admin", customUserRole);
		}

		// The plugin counts as installed only if a record exists and Util.isUnzipFileExists is
		// true. A version mismatch shows update; a native plugin whose record belongs to "admin"
		// hides the button; otherwise the button shows uninstall.
		if (plugin_db != null && Util.isUnzipFileExists(plugin.getPluginId())) {
			if (!plugin_db.getVersion().equals(plugin.getVersion())) {
				appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_update));
			} else if (plugin_db.getIsNativePlugin().equals("1") && plugin_db.getUserId().equals("admin")) {
				appHolder.tv_app_status.setVisibility(View.GONE);
			} else {
				appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
			}
			appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
			appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
		} else {
			appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_install));
			appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_27_161_226));
			appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_install);
			// The progress widgets start hidden here, but the next block shows them again if a
			// download row exists.
			appHolder.pb_app_download.setVisibility(View.INVISIBLE);
			appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
		}

		// Any row with progress of 0 or more, including the 0 written by startDownload, hides the
		// button and shows progress. This must run after the install-state block, which would
		// otherwise hide the progress again.
		if (info != null) {
			if (info.getProgress() >= 0) {
				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * 启动更新状态线程
	 */
	private void startNotifyDataSetThread() {
		// Sends a redraw only while at least one download row exists outside the update screen, so
		// an idle list is never refreshed. An interrupt is caught and the loop re-tests
		// isActivityRun.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isActivityRun) {
					try {
						List<PluginDownloadInfo> infos = sqliteHelper.getAllPluginDownloadInfoOutsideUpdateActivity();
						if (infos.size() > 0) {
							mHandler.sendEmptyMessage(0);
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Clears the flag before interrupting, so a sleep cut short ends the loop instead of starting
	 * another pass.
	 */
	public void stopNotifyDataSetThread() {
		isActivityRun = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * 判断路径是否位于指定目录之内
	 */
	private static boolean isInsideFolder(String base, String path) {
		// Canonical paths resolve ".." and symbolic links. Example: base "/sd/js", path
		// "/sd/js/../x.zip" gives "/sd/x.zip", which returns false. An IOException also returns
		// false, so callers refuse.
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The trailing separator stops "/sd/js" from matching "/sd/jsx/a"; it is added only
			// when missing.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * View references for one row; getView stores it as the tag but never reads it back.
	 */
	private class AppHolder {
		ImageView iv_app_logo;
		ProgressBar pb_app_download;
		TextView tv_app_name;
		TextView tv_app_status;
		TextView tv_download_progress;
	}

	/**
	 * @ClassName: MyClickListener
	 * @Description: 监听器，“安装”，“更新”，“卸载”点击监听器，共用监听器
	 */
	@SuppressLint({ "UseValueOf", "ShowToast" })
	private class MyClickListener implements View.OnClickListener {
		private AppHolder appHolder;
		private Plugin plugin;
		private SqliteHelper sqliteHelper;
		private String customUserId;
		// The download row this listener writes; the download callbacks keep updating this same
		// object.
		private PluginDownloadInfo info;
		// Local zip path built from the plugin id; the unzip target is JS_UNZIP_PATH plus that id.
		private String filePath;

		public MyClickListener(AppHolder appHolder, Plugin plugin, SqliteHelper sqliteHelper, String customUserId) {
			this.appHolder = appHolder;
			this.plugin = plugin;
			this.sqliteHelper = sqliteHelper;
			this.customUserId = customUserId;
			info = new PluginDownloadInfo();
			filePath = Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip";
		}

		@Override
		public void onClick(View v) {
			// Does nothing unless both the zip path and the unzip folder resolve inside their base
			// folders, so an id such as "../x" is ignored.
			if (!isInsideFolder(Constants.JS_DOWNLOAD_PATH, filePath) || !isInsideFolder(Constants.JS_UNZIP_PATH, Constants.JS_UNZIP_PATH + plugin.getPluginId())) {
				return;
			}
			// 安装
			if (appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_install))) {
				// 先删除指定路径上的文件（该文件是如果安装过该插件，那么就会存在的zip文件）
				Util.deleteFile(new File(filePath));

				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				startDownload();
			}
			// 卸载
			else if (appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_uninstall))) {
				PluginUninstallDialog pluginUninstallDialog = new PluginUninstallDialog(context);
				pluginUninstallDialog.setOnPluginUninstallListener(new PluginUninstallDialog.PluginUninstallListener() {
					@Override
					public void onPluginUninstallEnsure() {
						// Deletes files only when exactly one record has this id; if other users'
						// records share it, only this user's record goes and the files stay.
						List<Plugin> plugins = sqliteHelper.getPluginById(plugin.getPluginId());
						if (plugins.size() == 1) {
							Util.deleteFile(new File(filePath));
							Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
						}
						sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
						// 刷新搜索页
						Message msgsearch = SearchActivity.refreshHandler.obtainMessage();
						msgsearch.what = 0;
						msgsearch.sendToTarget();
						// 刷新管理APP
						Message msg = AppManageActivity.refreshHandler.obtainMessage();
						msg.what = 0;
						msg.sendToTarget();

						if (HomeFragmentStyle_H.refreshHandler != null) {
							Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
							msgRefresh.what = 0;
							msgRefresh.sendToTarget();
						}
						if (MasterStyle_V_Activity.refreshHandler != null) {
							Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
							msgRefreshV.what = 0;
							msgRefreshV.sendToTarget();
						}
						((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.plugin_uninstall_done), context.getResources().getColor(R.color.color_toast_text));
					}
				});
				pluginUninstallDialog.showDialog(context.getResources().getString(R.string.plugin_uninstall), context.getResources().getString(R.string.plugin_uninstall_notice));
			} else {
				Util.deleteFile(new File(filePath));

				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				startDownload();
			}
		}

		private void startDownload() {
			// The download target is the download folder plus the plugin title; a title that
			// resolves outside it gets the failure toast and a search refresh instead.
			if (!isInsideFolder(Constants.JS_DOWNLOAD_PATH, Constants.JS_DOWNLOAD_PATH + plugin.getTitle())) {
				Message msg = SearchActivity.refreshHandler.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
				((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.app_download_failure), context.getResources().getColor(R.color.color_toast_text));
				return;
			}
			// A row with progress 0 makes getView show the waiting state and starts the polling
			// redraws before any bytes arrive.
			info.setPluginId(plugin.getPluginId());
			info.setProgress(0);
			info.setIsInPluginUpdateActivity("no");
			sqliteHelper.insertPluginDownloadInfo(info);
			xUtilsHttp.download(new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// Progress 100 is set only in memory. The plugin is recorded if neither a user
					// record nor an admin record exists, then versions are updated so getView's
					// version check matches.
					info.setProgress(100);
					Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), customUserId, customUserRole);
					if (plugin_db == null) {
						plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), "admin", customUserRole);
					}
					if (plugin_db == null) {
						sqliteHelper.insertPluginUnique(plugin);
					}

					sqliteHelper.updateAllPluginsVersion(plugin);

					// Unzips off the callback thread after deleting the old folder, so stale files
					// do not remain. If unzipping fails, the user's record is removed and the row
					// falls back to install. Deleting the download row last ends its progress
					// display and the polling redraws.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// 删除旧的解压目录后重新解压
								Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
								Util.createFolder(Constants.JS_UNZIP_PATH);
								ZIP.UnZipFolder(filePath, Constants.JS_UNZIP_PATH);
								Log.d("AppManageAdapter", "filePath:  " + filePath);
							} catch (Exception e) {
								e.printStackTrace();
								// 解压失败则撤销安装记录
								sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
							}
							if (HomeFragmentStyle_H.refreshHandler != null) {
								Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
								msgRefresh.what = 0;
								msgRefresh.sendToTarget();
							}
							if (MasterStyle_V_Activity.refreshHandler != null) {
								Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
								msgRefreshV.what = 0;
								msgRefreshV.sendToTarget();
							}
							if (SearchActivity.refreshHandler != null) {
								Message msg = SearchActivity.refreshHandler.obtainMessage();
								msg.what = 0;
								msg.sendToTarget();
							}
							sqliteHelper.deletePluginDownloadInfo(info);
						}
					}).start();
				}

				@Override
				public void onFailure(HttpException error, String message) {
					// Removing the row returns the list item to its button state on the next
					// redraw.
					sqliteHelper.deletePluginDownloadInfo(info);
					Message msg = SearchActivity.refreshHandler.obtainMessage();
					msg.what = 0;
					msg.sendToTarget();
					((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.app_download_failure), context.getResources().getColor(R.color.color_toast_text));
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Uses 100.0 to avoid integer division: 2,500,000 of 10,000,000 gives 25. An
					// unknown or zero total gives 0, which shows as waiting. Each callback writes
					// to the database.
					int progress = total > 0 ? (int) (100.0 * current / total) : 0;
					info.setProgress(progress);
					sqliteHelper.updatePluginDownloadInfo(info);
				}
			}, Constants.JS_DOWNLOAD_PATH + plugin.getTitle(), "", downloadUrl + "?id=" + plugin.getPluginId());
		}
	}
}
