/*
 * A three-row list where each row is a grid of plugins. Row 0 shows the 1x1 plugins in four
 * columns, row 1 the 2x1 plugins in two columns, and row 2 the 2x2 plugins in two columns. Rows 0
 * and 1 route taps to doGridItemClick, which comes from HomeListViewStyle_H_1Adapter. Every
 * getView builds a new grid adapter, so a row always shows the current list contents.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.widget.MyGridView;

import java.util.List;

/**
 * 首页模式0：三行，依次为 1x1、2x1、2x2 应用的网格；点击应用同模式1
 */
public class HomeListViewStyle_H_0Adapter extends HomeListViewStyle_H_1Adapter {

	private Context context;
	private LayoutInflater inflater;
	private YLApplication application;
	private List<Plugin> plugins1x1;
	private List<Plugin> plugins2x1;
	private List<Plugin> plugins2x2;

	public HomeListViewStyle_H_0Adapter(Context context,
			YLApplication application, List<Plugin> plugins1x1,
			List<Plugin> plugins2x1, List<Plugin> plugins2x2) {
		super(context, application, plugins1x1);
		this.context = context;
		this.application = application;
		this.plugins1x1 = plugins1x1;
		this.plugins2x1 = plugins2x1;
		this.plugins2x2 = plugins2x2;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Always three rows, whatever the list sizes. An empty list just gives an empty grid.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Recycled rows can return at a different position. Because of that, every branch below
		// resets the columns, adapter and listener.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_home_grid, null);
			viewHolder.gv_home_app = (MyGridView) convertView
					.findViewById(R.id.gv_home_app);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		switch (position) {
		case 0:
			viewHolder.gv_home_app.setNumColumns(4);
			viewHolder.gv_home_app.setAdapter(new HomeGridStyle0Adapter_0(
					context, plugins1x1));
			viewHolder.gv_home_app.setOnItemClickListener(new GridItemClick(plugins1x1));
			break;
		case 1:
			viewHolder.gv_home_app.setNumColumns(2);
			viewHolder.gv_home_app.setAdapter(new HomeGridStyle0Adapter_1(
					context, plugins2x1));
			viewHolder.gv_home_app.setOnItemClickListener(new GridItemClick(plugins2x1));
			break;
		default:
			// 2x2 子项自己处理点击
			viewHolder.gv_home_app.setNumColumns(2);
			viewHolder.gv_home_app.setAdapter(new HomeGridStyle0Adapter_2(
					context, application, plugins2x2));
			// Cleared explicitly, so that a view recycled from row 0 or 1 does not keep its old
			// listener.
			viewHolder.gv_home_app.setOnItemClickListener(null);
			break;
		}
		return convertView;
	}

	/**
	 * Binds one row's plugin list, so a grid position indexes that row's list and not another's.
	 */
	private class GridItemClick implements AdapterView.OnItemClickListener {
		private List<Plugin> plugins;

		public GridItemClick(List<Plugin> plugins) {
			this.plugins = plugins;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			doGridItemClick(plugins.get(position));
		}
	}

	private class ViewHolder {
		MyGridView gv_home_app;
	}

}
