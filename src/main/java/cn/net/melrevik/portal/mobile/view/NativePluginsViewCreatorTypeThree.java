/*
 * Builds a header view holding a four-column grid of the native plugins that the SQLite helper
 * returns for the current custom user role. createHeaderView inflates the layout and then fills
 * the grid. notifyViewDataSet repeats only the fill, so createHeaderView must have run first to
 * set the grid field. A tap goes through doGridItemClick, which opens the login screen, opens a
 * plugin screen or shows a toast. The refresh-thread hooks do nothing in this header style.
 */
package cn.net.melrevik.portal.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.LoginActivity;
import cn.net.melrevik.portal.mobile.activity.PluginDetailsActivity;
import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.adapter.HomeGridStyle0Adapter_0;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.widget.MyGridView;

import java.util.List;

public class NativePluginsViewCreatorTypeThree extends NativePluginsViewCreator {

	/**
	 * The inflated root returned by createHeaderView; it is replaced on every call.
	 */
	private View headerView;

	private Context context;

	private YLApplication application;
	private SqliteHelper sqliteHelper;

	private String customUserRole;

	private LayoutInflater inflater;

	private MyGridView gv_headerView;

	/**
	 * The click listener reads this field when a tap happens, so a position indexes the list from
	 * the most recent initDataSet.
	 */
	private List<Plugin> nativePlugins;

	public NativePluginsViewCreatorTypeThree(Context context, SqliteHelper sqliteHelper, YLApplication application) {
		this.context = context;
		this.sqliteHelper = sqliteHelper;
		this.application = application;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View createHeaderView(int res) {
		findViews(res);
		initDataSet();
		return headerView;
	}

	@Override
	public void notifyViewDataSet() {
		initDataSet();
	}

	private void findViews(int res) {
		// Inflated without a parent, so the view is returned unattached.
		headerView = inflater.inflate(res, null);
		gv_headerView = (MyGridView) headerView.findViewById(R.id.gv_headerView);
	}

	/**
	 * The role is re-read before each query, so a role change shows on the next refresh. A new
	 * adapter replaces the old one rather than updating it.
	 */
	private void initDataSet() {
		customUserRole = Constants.getCustomUserRole(application);
		nativePlugins = sqliteHelper.getAllNativePlugins(customUserRole);
		gv_headerView.setNumColumns(4);
		gv_headerView.setSelector(R.drawable.selector_grid_item);
		gv_headerView.setAdapter(new HomeGridStyle0Adapter_0(context, nativePlugins));
		gv_headerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doGridItemClick(nativePlugins.get(position));
			}
		});
	}

	private void doGridItemClick(Plugin plugin) {
		// A plugin marked private ("1") needs a signed-in user; without one, the login screen
		// opens and the plugin is not launched.
		if (plugin.getIsPrivate().equals("1") && application.getCurrentUser() == null) {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
		} else {
			String pluginId = plugin.getPluginId();
			String enterPath = Constants.getPluginEnterPath(pluginId);
			// The plugin launches only when its entry file exists on disk; otherwise the
			// unusable-plugin toast appears. Type "3" opens the public web screen and any other
			// type opens the details screen, both keyed by the "pluginId" extra. The toast cast
			// requires the context to be a BaseActivity.
			if (Util.isPathFileExists(enterPath)) {
				Intent intent = null;
				if (plugin.getType().equals("3")) {
					intent = new Intent(context, PublicWebActivity.class);
				} else {
					intent = new Intent(context, PluginDetailsActivity.class);
				}
				intent.putExtra("pluginId", pluginId);
				context.startActivity(intent);
			} else {
				((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.plugin_unusable),
						context.getResources().getColor(R.color.color_toast_text));
			}
		}
	}

	@Override
	public void createRefreshThread() {
	}

	@Override
	public void stopRefreshThread() {

	}

}
