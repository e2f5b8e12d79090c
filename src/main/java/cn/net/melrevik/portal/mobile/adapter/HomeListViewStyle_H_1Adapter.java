/*
 * Shows the home plugin list as one non-clickable row holding a three-column grid of every plugin,
 * and sends grid taps to the right screen. getView inflates or reuses the row, attaches a fresh
 * grid adapter over the shared plugins list, and wires each tap to doGridItemClick with the plugin
 * at the tapped index. doGridItemClick sends private plugins to login when no user is signed in.
 * Otherwise it opens the plugin only if the plugin's entry file exists on disk.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.LoginActivity;
import cn.net.melrevik.portal.mobile.activity.PluginDetailsActivity;
import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.widget.MyGridView;

import java.util.List;

/**
 * 父Item
 * 
 */
public class HomeListViewStyle_H_1Adapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared with the grid adapter and the click listener; the tapped grid position is used
	 * directly as an index into this list.
	 */
	private List<Plugin> plugins;
	private LayoutInflater inflater;
	private YLApplication application;

	public HomeListViewStyle_H_1Adapter(Context context,
			YLApplication application, List<Plugin> plugins) {
		this.context = context;
		this.plugins = plugins;
		this.application = application;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The whole plugin set lives in a single row, so the list always reports exactly one item.
		return 1;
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
		// The outer row itself is not selectable; taps are handled by the grid items inside it.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_home_grid, null);
			viewHolder.gv_home_app = (MyGridView) convertView
					.findViewById(R.id.gv_home_app);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.gv_home_app.setNumColumns(3);
		// A new grid adapter is set on every bind, so a reused row shows the current contents of
		// the plugins list.
		viewHolder.gv_home_app.setAdapter(new HomeGridStyle1Adapter(context,
				plugins));

		viewHolder.gv_home_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doGridItemClick(plugins.get(position));
			}
		});
		return convertView;
	}

	/**
	 * Example: isPrivate "1" with no current user opens LoginActivity. Type "3" with an existing
	 * entry file opens PublicWebActivity, and any other type opens PluginDetailsActivity, both
	 * with the pluginId extra. The context must be a BaseActivity for the toast cast in the
	 * missing-file branch to succeed.
	 */
	protected void doGridItemClick(Plugin plugin) {
		// isPrivate:0,公有，
		// isPrivate:1,私有，检测是否登录

		// 判断插件是非登录状态可用，还是需要登录后才可用，然后进行下一步操作
		if (plugin.getIsPrivate().equals("1")
				&& application.getCurrentUser() == null) {
			// 跳转到登录页
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
		} else {
			String plugin_id = plugin.getPluginId();
			String plugin_path = Constants.getPluginEnterPath(plugin_id);

			// 判断地址文件存不存在
			if (Util.isPathFileExists(plugin_path)) {
				Intent intent;
				if (plugin.getType().equals("3")) {
					intent = new Intent(context, PublicWebActivity.class);
				} else {
					intent = new Intent(context, PluginDetailsActivity.class);
				}
				intent.putExtra("pluginId", plugin_id);
				context.startActivity(intent);
			} else {
				((BaseActivity) context).showToastMsg(context.getResources()
						.getString(R.string.plugin_unusable), context
						.getResources().getColor(R.color.color_toast_text));
			}
		}
	}

	private class ViewHolder {
		MyGridView gv_home_app;
	}

}
