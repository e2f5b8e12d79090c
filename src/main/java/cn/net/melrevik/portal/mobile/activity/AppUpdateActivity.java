/*
 * Updates the plugins passed in the pluginList extra and shows per-plugin download progress.
 * Tapping the bottom bar inserts a download record with progress 0 for each plugin and starts a
 * NewUpdateDownload. A background thread polls the database each second: while records remain it
 * asks mHandler to redraw (what 0), otherwise to hide the spinner (what 1). Each download writes
 * its progress to its record, and on success extracts the archive on another thread and records
 * the new version. It then signals the home, master and app-manage screens and deletes its record,
 * which is what eventually ends the spinner.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.adapter.AppUpdateAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AppUpdateActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout rl_bottom;
	private TextView tv_no_update;
	private ProgressBar progress_loading;
	private ListView lv_app_update;

	private AppUpdateAdapter appUpdateAdapter;
	private List<Plugin> updatePlugins;
	private String customUserId;
	private String customUserRole;
	private Thread thread;
	private boolean isActivityRun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);

		findViews();
		initDataSet();
	}

	private void findViews() {
		lv_app_update = (ListView) findViewById(R.id.lv_app_update);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		tv_no_update = (TextView) findViewById(R.id.tv_no_update);
		progress_loading = (ProgressBar) findViewById(R.id.progress_loading);
		lv_app_update.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		rl_bottom.setOnClickListener(this);
		findViewById(R.id.tv_title).setOnClickListener(this);
		progress_loading.setVisibility(View.GONE);
	}

	private void initDataSet() {
		isActivityRun = true;
		customUserId = Constants.getCustomUserId(application);
		customUserRole = Constants.getCustomUserRole(application);
		updatePlugins = (List<Plugin>) getIntent().getSerializableExtra(
				"pluginList");
		// An empty list disables the bottom bar and shows the no-update notice instead of an
		// adapter.
		if (updatePlugins.size() > 0) {
			appUpdateAdapter = new AppUpdateAdapter(this, updatePlugins,
					sqliteHelper, application);
			lv_app_update.setAdapter(appUpdateAdapter);

			List<PluginDownloadInfo> pluginDownloadInfos = sqliteHelper
					.getAllPluginDownloadInfoInUpdateActivity();
			// Records still present in the database mean earlier downloads are running, so the bar
			// stays disabled until the poll clears the spinner.
			if (pluginDownloadInfos.size() > 0) {
				rl_bottom.setEnabled(false);
				progress_loading.setVisibility(View.VISIBLE);
			} else {
				rl_bottom.setEnabled(true);
				progress_loading.setVisibility(View.GONE);
			}
		} else {
			rl_bottom.setEnabled(false);
			progress_loading.setVisibility(View.GONE);
			tv_no_update.setVisibility(View.VISIBLE);
		}
		startNotifyDataSetThread();
	}

	@Override
	protected void onDestroy() {
		stopNotifyDataSetThread();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_bottom:
			// The bar is disabled at once so a second tap cannot start duplicate downloads.
			rl_bottom.setEnabled(false);
			progress_loading.setVisibility(View.VISIBLE);
			for (int i = 0; i < updatePlugins.size(); i++) {
				Plugin plugin = updatePlugins.get(i);
				PluginDownloadInfo pluginDownloadInfo = new PluginDownloadInfo();
				pluginDownloadInfo.setPluginId(plugin.getPluginId());
				pluginDownloadInfo.setProgress(0);
				pluginDownloadInfo.setIsInPluginUpdateActivity("yes");
				// The record must be inserted before NewUpdateDownload is built, because its
				// constructor reads this row back by plugin id.
				sqliteHelper.insertPluginDownloadInfo(pluginDownloadInfo);
				new NewUpdateDownload(plugin, sqliteHelper, customUserId)
						.startDownload();
			}
			break;
		case R.id.tv_title:
			// AppManageActivity recounts updates on any result for this request, so RESULT_OK only
			// marks a normal exit.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the thread that created the activity and receives messages from the poll thread and
	 * from download callbacks.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				appUpdateAdapter.notifyDataSetChanged();
				break;
			case 1:
				progress_loading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private void startNotifyDataSetThread() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// isActivityRun is the only exit condition; an interrupt just cuts a sleep short
				// and the loop re-checks the flag.
				while (isActivityRun) {
					try {
						List<PluginDownloadInfo> pluginDownloadInfos = sqliteHelper
								.getAllPluginDownloadInfoInUpdateActivity();
						if (pluginDownloadInfos.size() > 0) {
							Message msg = mHandler.obtainMessage();
							msg.what = 0;
							msg.sendToTarget();
						} else {
							Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
									"------------");
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							msg.sendToTarget();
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

	public void stopNotifyDataSetThread() {
		// The flag is cleared before interrupting, so the interrupted sleep falls through to a
		// loop test that fails.
		isActivityRun = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Holds one plugin's download; info is that plugin's progress row, shared by the progress,
	 * success and failure paths.
	 */
	private class NewUpdateDownload {
		private Plugin plugin;
		private SqliteHelper sqliteHelper;
		private PluginDownloadInfo info;
		private String customUserId;

		public NewUpdateDownload(Plugin plugin, SqliteHelper sqliteHelper,
				String customUserId) {
			this.plugin = plugin;
			this.sqliteHelper = sqliteHelper;
			this.customUserId = customUserId;
			this.info = sqliteHelper.getPluginDownloadInfoInUpdateActivity(plugin.getPluginId());
		}

		/**
		 * Compares canonical paths, so dot-dot segments are resolved first: folder /d/js with path
		 * /d/js/../x.zip becomes /d/x.zip, which lacks the /d/js/ prefix and is rejected. The
		 * trailing separator stops /d/jsx from matching /d/js. An IOException counts as outside.
		 */
		private boolean isInsideFolder(String folder, String path) {
			try {
				String base = new File(folder).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return new File(path).getCanonicalPath().startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}

		public void startDownload() {
			final String filePath = Constants.JS_DOWNLOAD_PATH
					+ plugin.getPluginId() + ".zip";
			// Checks the zip path and the id-based unzip folder built from the plugin id, plus the
			// title-based download target, before any file is deleted or written.
			if (!isInsideFolder(Constants.JS_DOWNLOAD_PATH, filePath)
					|| !isInsideFolder(Constants.JS_DOWNLOAD_PATH,
							Constants.JS_DOWNLOAD_PATH + plugin.getTitle())
					|| !isInsideFolder(Constants.JS_UNZIP_PATH,
							Constants.JS_UNZIP_PATH + plugin.getPluginId())) {
				// Deleting the row lets the poll thread see it gone, so the spinner can clear once
				// no other download remains.
				sqliteHelper.deletePluginDownloadInfo(info);
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
				showToastMsg(
						getResources().getString(
								R.string.app_download_failure),
						getResources().getColor(R.color.color_toast_text));
				return;
			}
			// Removes any zip left at this path before downloading.
			Util.deleteFile(new File(filePath));

			xUtilsHttp.download(new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					Plugin plugin_db = sqliteHelper
							.getPluginByIdAndUserIdAndRole(plugin.getPluginId(),
									customUserId, customUserRole);
					// When neither the user's nor the admin's record exists, the plugin is
					// inserted so the version update below has a row to change.
					if (plugin_db == null) {
						plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(),
								"admin", customUserRole);
					}
					// 如果不存在就插入
					if (plugin_db == null) {
						sqliteHelper.insertPluginUnique(plugin);
					}

					// Extraction and the database writes run on a new thread, so onSuccess returns
					// right after starting it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The old unzip folder is removed first so files absent from the
								// new archive do not survive.
								Util.deleteFile(new File(Constants.JS_UNZIP_PATH
										+ plugin.getPluginId()));
								Util.createFolder(Constants.JS_UNZIP_PATH);
								ZIP.UnZipFolder(filePath, Constants.JS_UNZIP_PATH);
								// 解压成功后才记下新版本，失败时仍可再更新
								sqliteHelper.updateAllPluginsVersion(plugin);
								Log.d("AppManageAdapter", "filePath:  " + filePath);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Each screen's static handler is null until that screen has created
							// it, so only existing screens are told to refresh.
							if (HomeFragmentStyle_H.refreshHandler != null) {
								Message msgRefresh = HomeFragmentStyle_H.refreshHandler
										.obtainMessage();
								msgRefresh.what = 0;
								msgRefresh.sendToTarget();
							}
							if (MasterStyle_V_Activity.refreshHandler != null) {
								Message msgRefreshV = MasterStyle_V_Activity.refreshHandler
										.obtainMessage();
								msgRefreshV.what = 0;
								msgRefreshV.sendToTarget();
							}
							if (AppManageActivity.refreshHandler != null) {
								Message msg = AppManageActivity.refreshHandler
										.obtainMessage();
								msg.what = 1;
								msg.sendToTarget();
							}
							// The row is deleted even if extraction threw, so a failed update does
							// not leave the spinner running forever.
							sqliteHelper.deletePluginDownloadInfo(info);

							Message msg = mHandler.obtainMessage();
							msg.what = 0;
							msg.sendToTarget();
						}
					}).start();
				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Integer percent of bytes received, e.g. 250 of 1000 gives 25; an unknown or
					// zero total reports 0 instead of dividing by zero.
					int progress = total > 0 ? (int) (100.0 * current / total) : 0;
					info.setProgress(progress);
					sqliteHelper.updatePluginDownloadInfo(info);
				}

				@Override
				public void onFailure(HttpException error, String message) {
					// Same cleanup as a rejected path: drop the row, redraw and show the failure
					// toast.
					sqliteHelper.deletePluginDownloadInfo(info);
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.sendToTarget();
					showToastMsg(
							getResources().getString(
									R.string.app_download_failure),
							getResources().getColor(R.color.color_toast_text));
				}
		
			}, Constants.JS_DOWNLOAD_PATH + plugin.getTitle(), "", "u/download?id=" + plugin.getPluginId());

		}
	}
}
