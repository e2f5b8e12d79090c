/*
 * Shows plugins on the update screen, each with icon, name, a status line and a progress bar,
 * taken from download rows flagged for the update screen and from the install record. Progress
 * above 0 shows the bar and a percentage, and 0 shows waiting. The install check that follows can
 * replace that: an installed plugin with a matching version shows success, and a missing record or
 * unzip folder shows failure. Rows reuse convertView, and the adapter never calls
 * notifyDataSetChanged itself.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;
import cn.net.melrevik.portal.mobile.util.Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AppUpdateAdapter extends BaseAdapter {
	private List<Plugin> updatePlugins;
	private Context context;
	private LayoutInflater inflater;
	private SqliteHelper sqliteHelper;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private YLApplication application;
	private String customUserId;
	private String customUserRole;
	
	/**
	 * The SqliteHelper is passed in and shared. The user id and role are read once, so later
	 * changes to them are not seen.
	 */
	public AppUpdateAdapter(Context context, List<Plugin> updatePlugins, SqliteHelper sqliteHelper, YLApplication application) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.updatePlugins = updatePlugins;
		this.sqliteHelper = sqliteHelper;
		customUserId = Constants.getCustomUserId(application);
		customUserRole = Constants.getCustomUserRole(application);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.color.rgb_255_255_255).showImageOnFail(R.color.rgb_255_255_255).cacheInMemory(true).cacheOnDisk(false).build();
	}

	@Override
	public int getCount() {
		return updatePlugins.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder appHolder = null;
		// Inflates only when no row is recycled; otherwise the holder is taken from the tag.
		if (convertView == null) {
			appHolder = new AppHolder();
			convertView = inflater.inflate(R.layout.item_manage_app_update, null);
			appHolder.iv_app_logo = (ImageView) convertView.findViewById(R.id.iv_app_logo);
			appHolder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
			appHolder.tv_update_status = (TextView) convertView.findViewById(R.id.tv_update_status);
			appHolder.pb_app_download = (ProgressBar) convertView.findViewById(R.id.pb_app_download);
			convertView.setTag(appHolder);
		} else {
			appHolder = (AppHolder) convertView.getTag();
		}
		// Reset on every call because a recycled row keeps the previous row's visibility.
		appHolder.tv_update_status.setVisibility(View.INVISIBLE);
		appHolder.pb_app_download.setVisibility(View.INVISIBLE);

		Plugin plugin = updatePlugins.get(position);
		appHolder.tv_app_name.setText(plugin.getTitle());
		appHolder.iv_app_logo.setBackgroundColor(Color.parseColor(plugin.getColor()));
		
		String url = Constants.getPortalWeb() + "icon/" + plugin.getIcon();
		// 加载图片
		imageLoader.displayImage(url, appHolder.iv_app_logo, options);

		PluginDownloadInfo info = sqliteHelper.getPluginDownloadInfoInUpdateActivity(plugin.getPluginId());
		if (info != null) {
			// Example: 40 shows the bar at 40 with the downloading label and "40%"; 0 shows only
			// the waiting text.
			if (info.getProgress() > 0) {
				appHolder.tv_update_status.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setProgress(info.getProgress());
				appHolder.tv_update_status.setText(context.getResources().getString(R.string.app_downloading) + info.getProgress() + "%");
			} else {
				appHolder.tv_update_status.setVisibility(View.VISIBLE);
				appHolder.tv_update_status.setText(context.getResources().getString(R.string.app_waitting));
			}
		}
		
		Plugin plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), customUserId, customUserRole);
		if (plugin_db == null) {
			plugin_db = sqliteHelper.getPluginByIdAndUserIdAndRole(plugin.getPluginId(), "admin", customUserRole);
		}

		// A matching version overrides any progress with success. An installed plugin with a
		// different version keeps the download state shown above. With no record or no unzip
		// folder, failure replaces any waiting or progress text.
		if (plugin_db != null && Util.isUnzipFileExists(plugin.getPluginId())) {
			if (plugin_db.getVersion().equals(plugin.getVersion())) {
				appHolder.tv_update_status.setVisibility(View.VISIBLE);
				appHolder.pb_app_download.setVisibility(View.INVISIBLE);
				appHolder.tv_update_status.setText(context.getResources().getString(R.string.app_update_success));
			}
		} else {
			appHolder.tv_update_status.setText(context.getResources().getString(R.string.app_update_failure));
			appHolder.tv_update_status.setVisibility(View.VISIBLE);
			appHolder.pb_app_download.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * View references cached in the row tag for reuse.
	 */
	private class AppHolder {
		ImageView iv_app_logo;
		ProgressBar pb_app_download;
		TextView tv_app_name;
		TextView tv_update_status;
	}
}
