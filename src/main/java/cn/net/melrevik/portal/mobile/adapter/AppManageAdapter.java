/*
 * Backs an expandable list of plugins grouped by the first letter of their titles, and lets the
 * user install, update or uninstall each plugin. The constructor builds "title_pluginId" keys into
 * an AssortPinyinList, and the group and child methods read straight from that structure. Each row
 * maps its key back to a Plugin and chooses its button from the SQLite record, the unzipped folder
 * and the online version. A click deletes old files and starts a download whose callbacks post to
 * a DownloadHandler, which records and unzips the plugin and tells other screens to refresh.
 * Plugin progress is the shared state: -1 means idle, and 0 to 99 means a download is running.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_V_Activity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.pinyin.AssortPinyinList;
import cn.net.melrevik.portal.mobile.pinyin.LanguageComparator_CN;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;
import cn.net.melrevik.portal.mobile.view.PluginUninstallDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用管理列表，按插件标题首字母分组
 */
@SuppressLint("InflateParams")
public class AppManageAdapter extends BaseExpandableListAdapter {
	private YLApplication application;
	private Context context;
	private LayoutInflater inflater;
	private AssortPinyinList assort = new AssortPinyinList();
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();

	private List<Plugin> plugins;
	private SqliteHelper sqliteHelper;
	/**
	 * Relative download path; each request appends "?id=" and the plugin id.
	 */
	private String downloadUrl = "u/download";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private XUtilsHttp xUtilsHttp;
	/**
	 * Key under which this adapter reads and writes SQLite plugin records: the current user's id,
	 * or "guestID" when nobody is logged in.
	 */
	private String customUserId;

	public AppManageAdapter(Context context, List<Plugin> plugins, XUtilsHttp xUtilsHttp, YLApplication application) {
		this.context = context;
		this.plugins = plugins;
		this.application = application;
		inflater = LayoutInflater.from(context);
		sqliteHelper = new SqliteHelper(context);
		if (plugins == null) {
			this.plugins = new ArrayList<Plugin>();
		}
		this.xUtilsHttp = xUtilsHttp;
		if (application.getCurrentUser() == null) {
			customUserId = "guestID";
		} else {
			customUserId = application.getCurrentUser().getUserId();
		}
		// Must run before the list asks for counts, because every group and child method reads the
		// grouping that sort() fills.
		sort();
	}

	private void sort() {
		for (int i = 0; i < plugins.size(); i++) {
			final Plugin plugin = plugins.get(i);
			// Appending the id keeps plugins with equal titles apart and lets getChildPlugin
			// recover the plugin from the last "_" segment, e.g. title "Mail" with id "42" gives
			// "Mail_42".
			final String customPluginTitle = plugin.getTitle() + "_" + plugin.getPluginId();
			assort.getHashList().add(customPluginTitle);
			Log.d("AppManageAdapter customPluginTitle: ", customPluginTitle);
		}
		// 得到首字母sort
		assort.getHashList().sortKeyComparator(cnSort);
		// 每个首字母对应的插件
		for (int i = 0; i < assort.getHashList().size(); i++) {
			// Sorts each letter's entries in place, so child positions follow Chinese-aware title
			// order rather than the order of the incoming list.
			Collections.sort(assort.getHashList().getValueListIndex(i), cnSort);
		}
	}

	@Override
	public int getGroupCount() {
		return assort.getHashList().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group's child count is the size of that letter's value list.
		return assort.getHashList().getValueListIndex(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return assort.getHashList().getValueIndex(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions (see getGroupId and getChildId), so they stay valid only while
		// the grouping is unchanged.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable; all interaction goes through the status button's
		// MyClickListener.
		return false;
	}

	/**
	 * Returns the live instance behind the counts, so changes made through it change what the list
	 * shows.
	 */
	public AssortPinyinList getAssort() {
		return assort;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		IndexHolder indexHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_manage_index, null);
			indexHolder = new IndexHolder();
			convertView.setClickable(true);
			indexHolder.tv_index_text = (TextView) convertView.findViewById(R.id.tv_index_text);
			convertView.setTag(indexHolder);
		} else {
			indexHolder = (IndexHolder) convertView.getTag();
		}
		// The header letter comes from the group's first entry, so this relies on every group
		// holding at least one key.
		indexHolder.tv_index_text.setText(assort.getFirstChar(assort.getHashList().getValueIndex(groupPosition, 0)));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d("AppManageAdapter", "groupPosition   " + groupPosition + "childPosition   " + childPosition);
		// A new row is inflated on every call instead of reusing convertView, so each AppHolder,
		// and the listener that captures it, belongs to one freshly built row.
		convertView = inflater.inflate(R.layout.item_manage_app, null);
		AppHolder appHolder = new AppHolder();
		appHolder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
		appHolder.iv_app_logo = (ImageView) convertView.findViewById(R.id.iv_app_logo);
		appHolder.tv_app_status = (TextView) convertView.findViewById(R.id.tv_app_status);
		appHolder.tv_download_progress = (TextView) convertView.findViewById(R.id.tv_download_progress);
		appHolder.pb_app_download = (ProgressBar) convertView.findViewById(R.id.pb_app_download);
		convertView.setTag(appHolder);
		final Plugin plugin = getChildPlugin(groupPosition, childPosition);
		if (plugin != null) {
			appHolder.tv_app_status.setOnClickListener(new MyClickListener(appHolder, plugin));
			appHolder.tv_app_name.setText(plugin.getTitle());
			// The plugin color must be a string Color.parseColor accepts, such as "#RRGGBB", or
			// this throws IllegalArgumentException.
			appHolder.iv_app_logo.setBackgroundColor(Color.parseColor(plugin.getColor()));
			imageLoader.displayImage(Constants.getPortalWeb() + "icon/" + plugin.getIcon(), appHolder.iv_app_logo);

			// The idle value -1 would display as "-1%", so any negative progress is shown as 0%.
			if (plugin.getProgress() < 0) {
				appHolder.pb_app_download.setProgress(0);
				appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + "0%");
			} else {
				appHolder.pb_app_download.setProgress(plugin.getProgress());
				appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + plugin.getProgress() + "%");
			}

			Log.d("%%%%%%%%%%%%%%%%%%% title: " + plugin.getTitle() + " isNative: " + plugin.getIsNativePlugin(), "");

			// 数据库中是否存在 + 文件是否存在
			Plugin plugin_db = sqliteHelper.getPluginByIdAndUserId(plugin.getPluginId(), customUserId);
			// When no record exists for this user, a record stored under "admin" counts as
			// installed as well.
			if (plugin_db == null) {
				// 当前用户没有记录时，查找以管理员身份安装的插件
				plugin_db = sqliteHelper.getPluginByIdAndUserId(plugin.getPluginId(), "admin");
			}
			// A plugin counts as installed only when it has a database record and its unzipped
			// folder exists; a record without files falls through to the install/progress branch.
			if (plugin_db != null && Util.isUnzipFileExists(plugin.getPluginId())) {
				// 版本号不相同----更新
				if (!plugin_db.getVersion().equals(plugin.getVersion())) {
					appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_update));
				}
				// 原生插件不可卸载/更新，隐藏按钮
				else if (plugin_db.getIsNativePlugin().equals("1")) {
					appHolder.tv_app_status.setVisibility(View.GONE);
				}
				// 与在线比较，版本号和数据库一致----卸载
				else {
					appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
				}
				// Shared styling for all three installed cases. In the native case the button is
				// already GONE, so this has no visible effect there.
				appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
				appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
			} else {
				// Only the idle value -1 shows the install button. Any other value, for example 37
				// during a download, hides the button and shows the bar and "37%".
				if (plugin.getProgress() == -1) {
					appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_install));
					appHolder.pb_app_download.setVisibility(View.INVISIBLE);
					appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_27_161_226));
					appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_install);
				} else {
					appHolder.tv_app_status.setText("");
					appHolder.tv_app_status.setVisibility(View.INVISIBLE);
					appHolder.pb_app_download.setVisibility(View.VISIBLE);
					appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	/**
	 * 根据分组条目末尾的插件id查找对应插件
	 * @param groupPosition
	 * @param childPosition
	 * @return 找不到时返回null
	 */
	private Plugin getChildPlugin(int groupPosition, int childPosition) {
		// Linear scan of the full plugin list on every row render; returns null when no id
		// matches, which leaves the row unfilled.
		for (int i = 0; i < plugins.size(); i++) {
			Plugin plugin = plugins.get(i);
			String[] parts = assort.getHashList().getValueIndex(groupPosition, childPosition).split("_");
			// Compares the last "_" segment with the plugin id, so "Mail_42" matches the plugin
			// whose id is "42".
			if (parts[parts.length - 1].equals(plugin.getPluginId())) {
				return plugin;
			}
		}
		return null;
	}

	private class IndexHolder {
		TextView tv_index_text;
	}

	private class AppHolder {
		ImageView iv_app_logo;
		TextView tv_app_name, tv_app_status, tv_download_progress;
		ProgressBar pb_app_download;
	}

	@SuppressLint("ShowToast")
	private class MyClickListener implements View.OnClickListener {
		private AppHolder appHolder;
		private Plugin plugin;
		private String filePath;

		public MyClickListener(AppHolder appHolder, Plugin plugin) {
			this.appHolder = appHolder;
			this.plugin = plugin;
		}

		@SuppressLint("UseValueOf")
		@Override
		public void onClick(View view) {
			// Built here, before the branch, because the uninstall dialog's callback later deletes
			// this same zip path.
			filePath = Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip";
			// Picks the action from the button label that getChildView or DownloadHandler last
			// set.
			if (appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_install))) {
				// 先删除已有文件
				Util.deleteFile(new File(filePath));
				Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
				SqliteHelper sqliteHelper = new SqliteHelper(context);
				sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);

				// Switches the row to its downloading look at once, before the first progress
				// callback arrives.
				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				xUtilsHttp.download(new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// The no-argument Handler constructor binds to the looper of the thread
						// that builds it, so this handler processes its message on the thread
						// running this callback.
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, plugin);
						Message successMsg = downloadHandler.obtainMessage();
						successMsg.what = 1;
						successMsg.sendToTarget();
					}

					@Override
					public void onFailure(HttpException error, String message) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, plugin);
						Message failureMsg = downloadHandler.obtainMessage();
						failureMsg.what = -1;
						failureMsg.sendToTarget();
					}

					@Override
					public void onStart() {
						super.onStart();
						// Moving progress off -1 makes later row rebuilds show the bar instead of
						// the install button.
						plugin.setProgress(0);
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						super.onLoading(total, current, isUploading);

						Log.d("AppManageAdapter", "current:  " + current + "   total: " + total);
						// Converts bytes to a percentage, e.g. current 512 of total 2048 gives
						// 25.0. When total is unknown (0 or less), the result is 0.
						double progress = total > 0 ? ((double) current / (double) total) * 100 : 0; // 注：必须转化为double类型，否则progress均为整数
						// A 100% update is never posted; the success message (what = 1) finishes
						// the row instead.
						if (progress != 100) {
							DownloadHandler downloadHandler = new DownloadHandler(appHolder, plugin);
							Message msg = downloadHandler.obtainMessage();
							msg.what = 0;
							msg.obj = progress;
							msg.sendToTarget();
						}
					}
				}, Constants.JS_DOWNLOAD_PATH + plugin.getTitle(), "", downloadUrl + "?id=" + plugin.getPluginId());

			} else if (appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_uninstall))) {
				// 卸载dialog
				PluginUninstallDialog pluginUninstallDialog = new PluginUninstallDialog(context);
				// The files are removed only after the user confirms in the dialog.
				pluginUninstallDialog.setOnPluginUninstallListener(new PluginUninstallDialog.PluginUninstallListener() {
					@Override
					public void onPluginUninstallEnsure() {
						// 判断该插件内是否有其他用户
						// 查找该插件
						List<Plugin> plugins = sqliteHelper.getPluginById(plugin.getPluginId());
						// getPluginById returns the records of every user for this plugin. Files
						// are deleted only when exactly one record remains; with two users, only
						// this user's record goes.
						if (plugins.size() == 1) {
							// 该插件只有这一个用户，删除插件
							Util.deleteFile(new File(filePath));
							Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
						}
						// Runs whether or not the files were deleted, so this user always loses
						// the plugin.
						sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
						// Tells the management screen to reload its list (what = 0), since this
						// adapter does not remove the row itself.
						Message msg = AppManageActivity.refreshHandler.obtainMessage();
						msg.what = 0;
						msg.sendToTarget();
						// 刷新主界面
						// HomeStyle_H
						if (HomeFragmentStyle_H.refreshHandler != null) {
							Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
							msgRefresh.what = 0;
							msgRefresh.sendToTarget();
						}
						// MasterStyle_V
						if (MasterStyle_V_Activity.refreshHandler != null) {
							Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
							msgRefreshV.what = 0;
							msgRefreshV.sendToTarget();
						}
						((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.plugin_uninstall_done),
								context.getResources().getColor(R.color.color_toast_text));
					}
				});
				pluginUninstallDialog.showDialog(context.getResources().getString(R.string.plugin_uninstall),
						context.getResources().getString(R.string.plugin_uninstall_notice));
			} else {
				// 更新
				// 先删除已有文件
				Util.deleteFile(new File(filePath));
				Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
				SqliteHelper sqliteHelper = new SqliteHelper(context);
				sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);

				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				xUtilsHttp.download(new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, plugin);
						Message successMsg = downloadHandler.obtainMessage();
						successMsg.what = 1;
						successMsg.sendToTarget();

						// 下载成功后刷新应用管理界面
						Message msg = AppManageActivity.refreshHandler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					}

					@Override
					public void onFailure(HttpException error, String message) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, plugin);
						Message failureMsg = downloadHandler.obtainMessage();
						failureMsg.what = -1;
						failureMsg.sendToTarget();
					}

					@Override
					public void onStart() {
						super.onStart();
						plugin.setProgress(0);
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// Same percentage as the install path, e.g. 1 MB of 4 MB gives 25.0.
						double progress = total > 0 ? ((double) current / (double) total) * 100 : 0; // 注：必须转化为double类型，否则progress均为整数
						if (progress != 100) {
							DownloadHandler downloadHandler = new DownloadHandler(appHolder, plugin);
							Message msg = downloadHandler.obtainMessage();
							msg.what = 0;
							msg.obj = progress;
							msg.sendToTarget();
						}
					}
				}, Constants.JS_DOWNLOAD_PATH + plugin.getTitle(), "", downloadUrl + "?id=" + plugin.getPluginId());
			}
		}
	}

	@SuppressLint({ "HandlerLeak", "UseValueOf", "ShowToast" })
	private class DownloadHandler extends Handler {
		private AppHolder appHolder;
		private Plugin plugin;
		private String filePath;

		public DownloadHandler(AppHolder appHolder, Plugin plugin) {
			this.appHolder = appHolder;
			this.plugin = plugin;
			// The unzip step reads this zip path, built from the plugin id.
			filePath = Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip";
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.app_download_failure),
						context.getResources().getColor(R.color.color_toast_text));
				// Restores the status button and sets progress to -1, so the next rebuild shows
				// install again unless a record and files exist.
				appHolder.tv_app_status.setVisibility(View.VISIBLE);
				appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
				appHolder.pb_app_download.setVisibility(View.INVISIBLE);
				plugin.setProgress(-1);
				break;
			case 0:
				// msg.obj holds a boxed Double. The fraction is truncated, so 37.8 is stored as
				// 37, and the whole list redraws from that value.
				double data = Double.parseDouble(msg.obj.toString());
				int progress = (int) data;
				plugin.setProgress(progress);
				notifyDataSetChanged();
				break;
			case 1:
				appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
				appHolder.tv_app_status.setVisibility(View.VISIBLE);
				appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
				appHolder.pb_app_download.setVisibility(View.INVISIBLE);
				appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
				appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
				// The record is written before unzipping, so an unzip failure can remove it again
				// in the catch block.
				sqliteHelper.insertPluginUnique(plugin);
				Log.d("***********", plugin.getPluginId() + " " + plugin.getTitle() + " " + plugin.getUserId());
				sqliteHelper.updateAllPluginsVersion(plugin);
				try {
					// 解压
					Util.createFolder(Constants.JS_UNZIP_PATH);
					// Extracts into the shared unzip folder, where getChildView checks for the
					// plugin's files.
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
				// Returns the plugin to idle, so the redraw chooses its button from the new
				// database record and folder state.
				plugin.setProgress(-1);
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
}
