/*
 * An expandable list adapter that shows plugins grouped under index headers, with an install,
 * uninstall or progress control on each row. Each plugin becomes a "title_id" key in the
 * AssortPinyinList, and group and child positions index into that sorted key list. getChildPlugin
 * maps a key back to its Plugin by the id suffix. Row state is read from SQLite, and the click
 * listener, download callbacks and a polling thread write it there. startNotifyDataSetThread
 * re-renders the list once a second while download rows exist, and stopNotifyDataSetThread ends
 * that loop.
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
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.pinyin.AssortPinyinList;
import cn.net.melrevik.portal.mobile.pinyin.LanguageComparator_CN;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;
import cn.net.melrevik.portal.mobile.view.PluginUninstallDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Both getGroupView and getChildView inflate with a null parent root, which this lint suppression
 * covers.
 */
@SuppressLint("InflateParams")
public class AppManageAdapter3 extends BaseExpandableListAdapter {

	/**
	 * Holds the grouped and sorted "title_id" keys. sort() rebuilds it, and every adapter position
	 * refers to it.
	 */
	private AssortPinyinList assort = new AssortPinyinList();
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();
	/**
	 * Relative download path; startDownload appends the query, so plugin id "42" gives
	 * "u/download?id=42".
	 */
	private String downloadUrl = "u/download";
	
	private LayoutInflater inflater;
	private SqliteHelper sqliteHelper;
	/**
	 * getChildPlugin scans this list to resolve a key, so it must still hold every plugin that
	 * sort() keyed.
	 */
	private List<Plugin> plugins;
	private XUtilsHttp xUtilsHttp;
	private Context context;
	private ImageLoader imageLoader;
    private DisplayImageOptions options;
    
    private YLApplication application;
	private String customUserId;
	private String customUserRole;
	
	private Thread thread;
    /**
     * Set true only in the constructor. After stopNotifyDataSetThread clears it, a later
     * startNotifyDataSetThread starts a loop that exits at once.
     */
    private boolean isActivityRun;
    
    /**
     * The no-argument Handler binds to the constructing thread's Looper. The polling thread's
     * messages therefore run notifyDataSetChanged on that thread.
     */
    private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
			Log.d("XXXXXXXXXXXXXXXXXXXXXXX", "notifyDataSetChanged");
		};
	};
	
	public AppManageAdapter3(Context context, List<Plugin> plugins, XUtilsHttp xUtilsHttp, YLApplication application) {
		this.context = context;
		this.plugins = plugins;
		this.application = application;
		inflater = LayoutInflater.from(context);
		sqliteHelper = new SqliteHelper(context);
		this.xUtilsHttp = xUtilsHttp;
		
		isActivityRun = true;
		// User id and role are read once here, and every later database lookup in this adapter
		// uses these copies.
		customUserId = Constants.getCustomUserId(application);
		customUserRole = Constants.getCustomUserRole(application);
		imageLoader = ImageLoader.getInstance();
		// An empty URI or a failed load shows the white color resource, and icons are cached in
		// memory only.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.color.rgb_255_255_255)
		.showImageOnFail(R.color.rgb_255_255_255)
		.cacheInMemory(true) 
		.cacheOnDisk(false)
		.build();
		sort();
	}
	
	/**
	 * Both the map and the key array are cleared first, so calling sort() again after the plugin
	 * list changes does not add duplicate keys. Positions can shift, so views built earlier are
	 * stale until the list is refreshed.
	 */
	public void sort(){
		
		assort.getHashList().getMap().clear();
		assort.getHashList().getKeyArr().clear();
		
		for(int i=0; i<plugins.size(); i++){
			Plugin plugin = plugins.get(i);
			// title and plugin id joined by "_" so entries with the same title stay distinct
			String customPluginTitle = plugin.getTitle()+"_"+plugin.getPluginId();
			assort.getHashList().add(customPluginTitle);
			Log.d("AppManageAdapter customPluginTitle: ", customPluginTitle);
		}
		// 按照中文排序，对各组之间进行排序
		assort.getHashList().sortKeyComparator(this.cnSort);
		// 按照中文排序，对各个组内部的子项进行排序
		for(int i=0; i<assort.getHashList().size(); i++){
			// Children within each group use the same comparator as the group keys.
			Collections.sort(assort.getHashList().getValueListIndex(i), this.cnSort);
		}
	}

	@Override
	public int getGroupCount() {
		return assort.getHashList().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the "title_id" key string, not a Plugin.
		return assort.getHashList().getValueIndex(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart in every group; the first child of each group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable; all interaction goes through the status button's own listener.
		return false;
	}
	
	/**
	 * @return the assort
	 */
	public AssortPinyinList getAssort() {
		return assort;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		IndexHolder indexHolder = null;
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_manage_index, null);
			indexHolder = new IndexHolder();
			// A clickable header consumes the tap itself, so the list does not receive the group
			// click that would toggle expansion.
			convertView.setClickable(true);
			indexHolder.tv_index_text = (TextView) convertView.findViewById(R.id.tv_index_text);
			convertView.setTag(indexHolder);
		}else{
			indexHolder = (IndexHolder) convertView.getTag();
		}
		// The header text is the first character of the group's first child key, so every group
		// must hold at least one child.
		indexHolder.tv_index_text.setText(assort.getFirstChar(assort.getHashList().getValueIndex(groupPosition, 0)));
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d("AppManageAdapter", "groupPosition   " + groupPosition + "childPosition   " + childPosition);
		// convertView is ignored and each row is inflated fresh, with a new listener each time.
		// With the one-second refresh, every visible row is rebuilt each tick while downloads run.
		convertView = inflater.inflate(R.layout.item_manage_app, null);
		
		AppHolder appHolder = new AppHolder();
		appHolder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
		appHolder.iv_app_logo = (ImageView) convertView.findViewById(R.id.iv_app_logo);
		appHolder.tv_app_status = (TextView) convertView.findViewById(R.id.tv_app_status);
		appHolder.tv_download_progress = (TextView) convertView.findViewById(R.id.tv_download_progress);
		appHolder.pb_app_download = (ProgressBar) convertView.findViewById(R.id.pb_app_download);
		convertView.setTag(appHolder);
		
		// This is null when no plugin's id matches the key suffix, and the row then keeps its
		// layout defaults.
		Plugin plugin = getChildPlugin(groupPosition, childPosition);
		
		if(plugin!=null){
			appHolder.tv_app_status.setOnClickListener(new MyClickListener(appHolder, plugin, sqliteHelper, customUserId));
			
			appHolder.tv_app_name.setText(plugin.getTitle());
			
			// Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
			appHolder.iv_app_logo.setBackgroundColor(Color.parseColor(plugin.getColor()));
			String pluginIconUrl = Constants.getPortalWeb() + "icon/" + plugin.getIcon();
			imageLoader.displayImage(pluginIconUrl, appHolder.iv_app_logo, options);
			
			// Progress 0 or below shows the waiting text. Progress 37 shows the downloading text
			// followed by "37%".
			PluginDownloadInfo info = sqliteHelper.getPluginDownloadInfoOutsideUpdateActivity(plugin.getPluginId());
			if(info!=null){
				if(info.getProgress()<=0){
					appHolder.pb_app_download.setProgress(0);
					appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_waitting));
				}else{
					appHolder.pb_app_download.setProgress(info.getProgress());
					appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + info.getProgress() + "%");
				}
			}
			String title = plugin.getTitle();
			String pluginIsnative = plugin.getIsNativePlugin();
			Log.d("%%%%%%%%%%%%%%%%%%% title: " + title + " isNative: " + pluginIsnative, "");
			
			// The plugin counts as installed only if a row exists for the current user, or else
			// for "admin", and its unzipped folder exists.
			Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), customUserId, customUserRole);
			if(plugin_db==null){
				plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), "admin", customUserRole);
			}
			if(plugin_db!=null && (Util.isUnzipFileExists(plugin.getPluginId()))){
				// A native plugin owned by "admin" gets no button. The uninstall color and
				// background below are applied in both branches.
				if (plugin_db.getIsNativePlugin().equals("1") && plugin_db.getUserId().equals("admin")) {
					appHolder.tv_app_status.setVisibility(View.GONE);
				}else{
					appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
				}
					appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
					appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
			}else{
				appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_install));
				appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_27_161_226));
				appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_install);
				appHolder.pb_app_download.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
			}
			// Any download row with progress 0 or more overrides the button, including a row just
			// inserted at 0.
			if (info != null && info.getProgress()>=0) {
				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
	
	/**
	 * Only the last "_"-separated part of the key is compared, so "Mail_box_17" matches id "17"
	 * even though the title contains "_". The key is split again on every loop pass, and the first
	 * match wins.
	 */
	private Plugin getChildPlugin(int groupPosition, int childPosition){
		Plugin plugin;
		for(int i=0; i<plugins.size(); i++){
			plugin = plugins.get(i);
			// the last "_"-separated part of the entry is the plugin id
			String[] parts = assort.getHashList().getValueIndex(groupPosition, childPosition).split("_");
			if ((parts[parts.length-1]).equals(plugin.getPluginId())) {
				return plugin;
			}
		}
		return null;
	}
	
	private class IndexHolder{
		TextView tv_index_text;
	}
	
	private class AppHolder{
		TextView tv_app_name;
		ImageView iv_app_logo;
		TextView tv_app_status;
		TextView tv_download_progress;
		ProgressBar pb_app_download;
	}
	
	/**
	 * The action is chosen by comparing the button's current text with the localized install and
	 * uninstall strings. The text set in getChildView therefore decides what a click does.
	 */
	@SuppressLint({ "UseValueOf", "ShowToast" })
	private class MyClickListener implements View.OnClickListener{

		private AppHolder appHolder;
		private Plugin plugin;
		private SqliteHelper sqliteHelper;
		// A single info object tracks the whole download, and its progress is written to SQLite on
		// each loading callback.
		private PluginDownloadInfo info;
		private String filePath;
		private String customUserId;
		
		public MyClickListener(AppHolder appHolder, Plugin plugin, SqliteHelper sqliteHelper, String customUserId){
			this.appHolder = appHolder;
			this.plugin = plugin;
			this.sqliteHelper = sqliteHelper;
			this.customUserId = customUserId;
			info = new PluginDownloadInfo();
			// This zip path is deleted before each download and unzipped after a successful one.
			filePath = Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip";
		}
		
		@Override
		public void onClick(View v) {
			
					// Install removes any stale zip, swaps the button for the progress views and
					// starts the download. Any unrecognised text takes the same path in the final
					// else.
					if(appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_install))){
						Util.deleteFile(new File(filePath));
						appHolder.tv_app_status.setVisibility(View.INVISIBLE);
						appHolder.tv_download_progress.setVisibility(View.VISIBLE);
						appHolder.pb_app_download.setVisibility(View.VISIBLE);
						startDownload();
					}else if(appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_uninstall))){
						PluginUninstallDialog pluginUninstallDialog = new PluginUninstallDialog(context);
						pluginUninstallDialog.setOnPluginUninstallListener(new PluginUninstallDialog.PluginUninstallListener() {
						
							@Override
							public void onPluginUninstallEnsure() {
								
								// Files are deleted only when exactly one database row has this
								// id, on the assumption that it is the current user's row. With
								// more rows, other users still share the files.
								List<Plugin> plugins = sqliteHelper.getPluginById(plugin.getPluginId());
								if(plugins.size()==1){
									Util.deleteFile(new File(filePath));
									Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
								}
								sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
								// This handler is used without a null check, while the two below
								// are checked.
								Message msg = AppManageActivity.refreshHandler.obtainMessage();
								msg.what = 0;
								msg.sendToTarget();	
								
								if(HomeFragmentStyle_H.refreshHandler!=null){
									Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
									msgRefresh.what = 0;
									msgRefresh.sendToTarget();	
								}
								if(MasterStyle_V_Activity.refreshHandler!=null){
									Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
									msgRefreshV.what = 0;
									msgRefreshV.sendToTarget();	
								}
								((BaseActivity)context).showToastMsg(context.getResources().getString(R.string.plugin_uninstall_done), context.getResources().getColor(R.color.color_toast_text));
							}
						});
						pluginUninstallDialog.showDialog(context.getResources().getString(R.string.plugin_uninstall), context.getResources().getString(R.string.plugin_uninstall_notice));
					}else{
						Util.deleteFile(new File(filePath));
						appHolder.tv_app_status.setVisibility(View.INVISIBLE);
						appHolder.tv_download_progress.setVisibility(View.VISIBLE);
						appHolder.pb_app_download.setVisibility(View.VISIBLE);
						startDownload();
					}

		}
		
		// The row is inserted at progress 0 with the "no" flag, which lets the polling query find
		// it and start refreshing the list.
		private void startDownload(){
			info.setPluginId(plugin.getPluginId());
			info.setProgress(0);
			info.setIsInPluginUpdateActivity("no");
			sqliteHelper.insertPluginDownloadInfo(info);
			xUtilsHttp.download(new RequestCallBack<File>() {
				
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// On success, the plugin row is inserted only if neither the current user nor
					// "admin" has one, then versions are updated and unzipping runs off the
					// callback thread.
					info.setProgress(100);
					
					//判断user_id和role是否存在数据库，如果不存在则写入
					Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), customUserId, customUserRole);
					if (plugin_db == null) {
						plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), "admin", customUserRole);
					}
					if (plugin_db == null) {
						sqliteHelper.insertPluginUnique(plugin);
					}
					sqliteHelper.updateAllPluginsVersion(plugin);
					new Thread(new Runnable() {

					
						@Override
						public void run() {
							try {
								// The old unzip folder is removed before extraction so that no
								// files remain from a previous version.
								Util.deleteFile(new File(Constants.JS_UNZIP_PATH + plugin.getPluginId()));
								Util.createFolder(Constants.JS_UNZIP_PATH);
								ZIP.UnZipFolder(filePath, Constants.JS_UNZIP_PATH);
								
								Log.d("AppManageAdapter", "filePath:  "+filePath);
							} catch (Exception e) {
								e.printStackTrace();
								// 解压失败则撤销安装记录
								sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
							}
							
							if(HomeFragmentStyle_H.refreshHandler!=null){
								Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
								msgRefresh.what = 0;
								msgRefresh.sendToTarget();												
							}		
							if(MasterStyle_V_Activity.refreshHandler!=null){
								Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
								msgRefreshV.what = 0;
								msgRefreshV.sendToTarget();												
							}
							// AppManageActivity is sent what=1 here, but what=0 after an uninstall
							// or a failed download.
							if(AppManageActivity.refreshHandler!=null){
								Message msg = AppManageActivity.refreshHandler.obtainMessage();
								msg.what = 1;
								msg.sendToTarget();	
							}	
							// Deleting the download row last stops the polling refresh and lets
							// the row show its installed state.
							sqliteHelper.deletePluginDownloadInfo(info);
						}
					}).start();
				}
				
				@Override
				public void onFailure(HttpException exception, String msg) {
					// Removing the row first lets the next render show the install button again.
					sqliteHelper.deletePluginDownloadInfo(info);
					Message msg2 = AppManageActivity.refreshHandler.obtainMessage();
					msg2.what = 0;
					msg2.sendToTarget();	
					((BaseActivity)context).showToastMsg(context.getResources().getString(R.string.app_download_failure), context.getResources().getColor(R.color.color_toast_text));
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Computed in double to avoid long overflow. total 2,000,000 and current
					// 500,000 give 25, and a total of 0 or less gives 0.
					int progress = total>0 ? (int)(100.0*current/total) : 0;
					info.setProgress(progress);
					Log.d("XXXXXXXXXXXXXXXXXXXXXXX", info.getProgress()+"" );
					sqliteHelper.updatePluginDownloadInfo(info);
				}
				
			}, Constants.JS_DOWNLOAD_PATH + plugin.getTitle(), "", downloadUrl + "?id=" +plugin.getPluginId());

		}
	}
	
	public void startNotifyDataSetThread(){
    	thread = new Thread(new Runnable(){

			@Override
			public void run() {
				// Polls SQLite once a second and asks mHandler to redraw only while download rows
				// exist.
				while(isActivityRun){
					try {
						List<PluginDownloadInfo> infos = sqliteHelper.getAllPluginDownloadInfoOutsideUpdateActivity();
						if(infos.size()>0){
							mHandler.sendEmptyMessage(0);
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}});
		thread.start();
    }
	
	public void stopNotifyDataSetThread(){
		// The flag is cleared before the interrupt, so the woken loop sees false and exits.
		isActivityRun = false;
		if(thread!=null){
			thread.interrupt();
		}
	}
}
