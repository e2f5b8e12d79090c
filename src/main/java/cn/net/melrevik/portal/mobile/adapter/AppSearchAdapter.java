/*
 * Shows a list of plugins found by a search, each with an icon, a name, a download bar and one
 * status button whose label reads install, update or uninstall. Each row's state is worked out
 * from the plugin's progress field, its record in the local database and whether its unzipped
 * folder exists. A button click is routed by the label text it shows: it starts a download through
 * xUtils, or opens an uninstall dialog. Download callbacks post messages to a DownloadHandler,
 * which updates the progress, records and unzips the finished package, and then asks the other
 * screens' refresh handlers to reload.
 */
package cn.net.melrevik.portal.mobile.adapter;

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
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.util.ZIP;
import cn.net.melrevik.portal.mobile.view.PluginUninstallDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * Rows are rebuilt from the plugins list on every notifyDataSetChanged, so the progress stored in
 * each Plugin is what carries download state between redraws.
 */
public class AppSearchAdapter extends BaseAdapter {
	private Context context;
	private List<Plugin> plugins;
	private LayoutInflater inflater;
	private YLApplication application;
	private XUtilsHttp http;
	/**
	 * Relative download path; the plugin id is appended as the id query parameter, for example
	 * "u/download?id=42".
	 */
	private String downloadUrl = "u/download";
	
	/**
	 * User key for database records: the current user's id, or "guestID" when nobody is logged in.
	 */
	private String customUserId;
	private SqliteHelper sqliteHelper;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	public AppSearchAdapter(Context context,List<Plugin> plugins,YLApplication application) {
		super();
		this.context = context;
		this.plugins = plugins;
		this.application = application;
		this.inflater = LayoutInflater.from(context);
		sqliteHelper = new SqliteHelper(context);
		http = XUtilsHttp.getInstance(context);
		// Read once here, so a user who logs in or out later is not seen by this adapter instance.
		customUserId = application.getCurrentUser()==null?"guestID":application.getCurrentUser().getUserId();
	}

	@Override
	public int getCount() {
		return plugins.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are read straight from the plugins list by position, so neither getItem nor
		// getItemId is used to fetch data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false disables list item clicks; the status button inside each row still takes
		// its own clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder appHolder = new AppHolder();
		// A fresh row is inflated on every call and convertView is not reused, so each row gets
		// its own holder and listener bound to its position.
		View view = inflater.inflate(R.layout.item_manage_app, null);
		appHolder.iv_app_logo = (ImageView) view.findViewById(R.id.iv_app_logo);
		appHolder.pb_app_download = (ProgressBar) view.findViewById(R.id.pb_app_download);
		appHolder.tv_app_name = (TextView) view.findViewById(R.id.tv_app_name);
		appHolder.tv_app_status = (TextView) view.findViewById(R.id.tv_app_status);
		appHolder.tv_download_progress = (TextView) view.findViewById(R.id.tv_download_progress);
		view.setTag(appHolder);
		// The plugin's color must be a string Color.parseColor accepts, such as "#1BA1E2", or this
		// call throws.
		appHolder.iv_app_logo.setBackgroundColor(Color.parseColor(plugins.get(position).getColor()));
		
		appHolder.tv_app_name.setText(plugins.get(position).getTitle());
		appHolder.tv_app_status.setOnClickListener(new DownLoadListener(appHolder, position));
		//设置icon图片
		imageLoader.displayImage(Constants.getPortalWeb() + "icon/"+plugins.get(position).getIcon(), appHolder.iv_app_logo);
		/**
		 * 设置进度条状态
		 */
		if(plugins.get(position).getProgress()<0){
			appHolder.pb_app_download.setProgress(0);
			appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_downloading) + "0%");
		}else{
			appHolder.pb_app_download.setProgress(plugins.get(position).getProgress());
			appHolder.tv_download_progress.setText(context.getResources().getString(R.string.app_downloading)+plugins.get(position).getProgress()+"%");
		}
		
		// A record for the current user is tried first, then one stored under "admin", so a plugin
		// installed by admin also counts as installed here.
		Plugin plugin_db = sqliteHelper.getPluginByIdAndUserId(plugins.get(position).getPluginId(), customUserId);
		if(plugin_db == null){
			plugin_db = sqliteHelper.getPluginByIdAndUserId(plugins.get(position).getPluginId(), "admin");
		}
		/**
		 * 设置屏幕视图状态
		 */

		//已经安装和下载
		 if(plugin_db!= null &&Util.isUnzipFileExists(plugins.get(position).getPluginId())){
			 // A stored version of "1.0" against a listed "1.1" shows the update label, which the
			 // click listener then treats as an update.
			 if(!plugin_db.getVersion().equals(plugins.get(position).getVersion())){//版本号不同显示更新按钮
				 appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_update));
				 
			 }else{//版本号相同显示卸载按钮
				 
				 // Native plugins, marked with "1", hide the button so they cannot be uninstalled
				 // from this list.
				 if(plugin_db.getIsNativePlugin().equals("1")){
	    			 appHolder.tv_app_status.setVisibility(View.GONE);
	    		 }else{
	    			 appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
	    		 }
				 
				
			 }
			 
			 appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
			 appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
			 
		//未安装
		}else if(plugins.get(position).getProgress() == -1){
			appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_install));
			appHolder.pb_app_download.setVisibility(View.INVISIBLE);
			appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_27_161_226));
			appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_install);
			
		//正在下载
		}else{
			appHolder.tv_app_status.setText("");
			appHolder.tv_app_status.setVisibility(View.INVISIBLE);
			appHolder.pb_app_download.setVisibility(View.VISIBLE);
			appHolder.tv_download_progress.setVisibility(View.VISIBLE);
		} 
		
		
		return view;
	}
	//下载，刷新本地app数据Handler
	private class DownloadHandler extends Handler{
		private AppHolder appHolder;
		private Plugin plugin;
		private String filePath;
		public DownloadHandler(AppHolder appHolder, int position) {
			super();
			this.appHolder = appHolder;
			this.plugin = plugins.get(position);
			// The package path is built from the plugin id, for example JS_DOWNLOAD_PATH +
			// "42.zip".
			filePath = Constants.JS_DOWNLOAD_PATH + plugin.getPluginId() + ".zip";
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				//下载进度
				case 0:
					// The payload is a Double percentage; it is cast down to an int, so 37.8
					// becomes 37.
					double data = Double.parseDouble(msg.obj.toString());
					int progress = (int)data;
					plugin.setProgress(progress);
					notifyDataSetChanged();
					break;
				//下载完成
				case 1:
					// The holder's views are set straight away, and then notifyDataSetChanged
					// rebuilds the row from the database and the files.
					appHolder.tv_app_status.setText(context.getResources().getString(R.string.app_uninstall));
					if(plugin.getIsNativePlugin().equals("1")){
						appHolder.tv_app_status.setVisibility(View.INVISIBLE);
					}else{
						appHolder.tv_app_status.setVisibility(View.VISIBLE);
					}
					appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
					appHolder.pb_app_download.setVisibility(View.INVISIBLE);
					
					appHolder.tv_app_status.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
					appHolder.tv_app_status.setBackgroundResource(R.drawable.btn_uninstall);
					
					// The record is written before unzipping so it exists when the list is
					// redrawn; if unzipping throws, the record for the current user is deleted
					// again and the row goes back to install.
					sqliteHelper.insertPluginUnique(plugin);
					sqliteHelper.updateAllPluginsVersion(plugin);
					//解压应用
					try {
						Util.createFolder(Constants.JS_UNZIP_PATH);
						ZIP.UnZipFolder(filePath, Constants.JS_UNZIP_PATH);
						Log.d("AppManageAdapter", "filePath:  " + filePath);
					} catch (Exception e) {
						e.printStackTrace();
						// 解压失败则撤销安装记录
						sqliteHelper.deletePluginByIdAndUserId(plugin.getPluginId(), customUserId);
					}
					// The home screens' handlers are static and only set while those screens
					// exist, so each one is checked for null before a refresh is posted.
					if(HomeFragmentStyle_H.refreshHandler != null){
						Message msgRefresh = HomeFragmentStyle_H.refreshHandler.obtainMessage();
						msgRefresh.what = 0;
						msgRefresh.sendToTarget();
					}
					if(MasterStyle_V_Activity.refreshHandler != null){
						Message msgRefreshV = MasterStyle_V_Activity.refreshHandler.obtainMessage();
						msgRefreshV.what = 0;
						msgRefreshV.sendToTarget();
					}
					// Returning progress to -1 marks the download as over, so getView picks
					// install or uninstall from the database and the folder.
					plugin.setProgress(-1);
					notifyDataSetChanged();
					break;
				//下载失败
				case -1:
					((BaseActivity)context).showToastMsg(context.getResources().getString(R.string.app_download_failure), context.getResources().getColor(R.color.color_toast_text));
					appHolder.tv_app_status.setVisibility(View.VISIBLE);
					appHolder.tv_download_progress.setVisibility(View.INVISIBLE);
					appHolder.pb_app_download.setVisibility(View.INVISIBLE);
					// Resetting to -1 makes the rebuilt row show the install button again.
					plugin.setProgress(-1);
					notifyDataSetChanged();
					break;
			}
		}
		
	}
	//点击下载事件监听器(利用xUtils)
	private class DownLoadListener implements View.OnClickListener{
		private AppHolder appHolder;
		private int position;
		private String pluginId;
		private String filePath;
		public DownLoadListener(AppHolder appHolder, int position) {
			super();
			this.appHolder = appHolder;
			this.position = position;
			this.pluginId = plugins.get(position).getPluginId();
		}
		@Override
		public void onClick(View v) {
			// The action comes from comparing the button text with the string resources: the
			// install label downloads, the uninstall label opens a dialog, and any other text, in
			// practice the update label, downloads again.
			filePath = Constants.JS_DOWNLOAD_PATH + plugins.get(position).getPluginId() + ".zip";
			Log.d("AppSearchAdapter", filePath);
			//点击安装
			if(appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_install))){
				// Any leftover package, unzipped folder and record for this user are cleared
				// first, so the download starts from a clean state.
				File file = new File(filePath);
				Util.deleteFile(file);
				File unZipFile = new File(Constants.JS_UNZIP_PATH+pluginId);
				Util.deleteFile(unZipFile);
				SqliteHelper sqliteHelper = new SqliteHelper(context);
				sqliteHelper.deletePluginByIdAndUserId(pluginId,customUserId);
				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				appHolder.tv_download_progress.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
				// A new DownloadHandler is made for each callback, each wrapping the same holder
				// and plugin, so messages from one download all update the same entry.
				http.download(new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, position);
						Message successMsg =downloadHandler.obtainMessage();
						successMsg.what = 1;
						successMsg.sendToTarget();
					}
					@Override
					public void onStart() {
						super.onStart();
						plugins.get(position).setProgress(0);
					}
					@Override
					public void onFailure(HttpException error, String message) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, position);
						Message failureMsg = downloadHandler.obtainMessage();
						failureMsg.what = -1;
						failureMsg.sendToTarget();
					}
					@Override
					public void onLoading(long total, long current,boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// For example, 512 of 2048 bytes gives 25.0, and a total of 0 gives 0;
						// exactly 100 is not posted, so completion is shown only by the what 1
						// message from onSuccess.
						double pgs = total>0 ? (double)current/total*100 : 0;
						if(pgs!=100){
							DownloadHandler downloadHandler = new DownloadHandler(appHolder, position);
							Message msg = downloadHandler.obtainMessage();
							msg.what = 0;
							msg.obj = pgs;
							msg.sendToTarget();
						}
					}
				}, Constants.JS_DOWNLOAD_PATH+plugins.get(position).getTitle(), "",downloadUrl +"?id="+plugins.get(position).getPluginId());
				
			//点击卸载
			}else if(appHolder.tv_app_status.getText().toString().equals(context.getResources().getString(R.string.app_uninstall))){
				PluginUninstallDialog pluginUninstallDialog = new PluginUninstallDialog(context);
				pluginUninstallDialog.setOnPluginUninstallListener(new PluginUninstallDialog.PluginUninstallListener() {
					@Override
					public void onPluginUninstallEnsure() {
						//卸载应用前先要删除其下载包和解压后的文件夹
						
						//删除下载包和解压后的文件夹
						List<Plugin> plugins = sqliteHelper.getPluginById(pluginId);
						Log.d("XXXXXXXXXXXXXXXXXX", "1111111111111 "+plugins.size());
						if(plugins.size() == 1){
							Log.d("XXXXXXXXXXXXXXXXXX", "2222222222222");
							File file = new File(filePath);
							Util.deleteFile(file);
							File unZipFile = new File(Constants.JS_UNZIP_PATH+pluginId);
							Util.deleteFile(unZipFile);
						}
					//删除数据库中应用
						sqliteHelper.deletePluginByIdAndUserId(pluginId,customUserId);
						Log.d("XXXXXXXXXXXXXXXXXX", "333333333333333 "+pluginId+" "+customUserId);
						//更新所有应用列表
						Message msgsearch = SearchActivity.refreshHandler.obtainMessage();
						msgsearch.what = 0;
						msgsearch.sendToTarget();
						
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
					}
				});
				pluginUninstallDialog.showDialog(context.getResources().getString(R.string.plugin_uninstall), context.getResources().getString(R.string.plugin_uninstall_notice));
			
			//点击更新
			}else{
				// Update uses the same steps as install: clear the old files and this user's
				// record, then download again.
				File file = new File(filePath);
				Util.deleteFile(file);
				File unZipFile = new File(Constants.JS_UNZIP_PATH+pluginId);
				Util.deleteFile(unZipFile);
				SqliteHelper sqliteHelper = new SqliteHelper(context);
				sqliteHelper.deletePluginByIdAndUserId(pluginId,customUserId);
				appHolder.tv_app_status.setVisibility(View.INVISIBLE);
				appHolder.tv_download_progress.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				appHolder.tv_download_progress.setTextColor(context.getResources().getColor(R.color.rgb_162_0_37));
				http.download(new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, position);
						Message successMsg =downloadHandler.obtainMessage();
						successMsg.what = 1;
						successMsg.sendToTarget();
						
						// After an update the manage screen also gets message what 1, not the what
						// 0 sent after an uninstall.
						Message msg = AppManageActivity.refreshHandler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					}
					@Override
					public void onStart() {
						super.onStart();
						plugins.get(position).setProgress(0);
					}
					@Override
					public void onFailure(HttpException error, String message) {
						DownloadHandler downloadHandler = new DownloadHandler(appHolder, position);
						Message failureMsg = downloadHandler.obtainMessage();
						failureMsg.what = -1;
						failureMsg.sendToTarget();
					}
					@Override
					public void onLoading(long total, long current,boolean isUploading) {
						super.onLoading(total, current, isUploading);
						double pgs = total>0 ? (double)current/total*100 : 0;
						if(pgs!=100){
							DownloadHandler downloadHandler = new DownloadHandler(appHolder, position);
							Message msg = downloadHandler.obtainMessage();
							msg.what = 0;
							msg.obj = pgs;
							msg.sendToTarget();
						}
					}
				}, Constants.JS_DOWNLOAD_PATH+plugins.get(position).getTitle(), "",downloadUrl+"?id="+pluginId);
				
			}
		}
		
	}

	/**
	 * Holds one row's views so the listener and the handler can change them directly.
	 */
	private class AppHolder{
		ImageView iv_app_logo;
		ProgressBar pb_app_download;
		TextView tv_app_name;
		TextView tv_app_status;
		TextView tv_download_progress;
	}
	
}
