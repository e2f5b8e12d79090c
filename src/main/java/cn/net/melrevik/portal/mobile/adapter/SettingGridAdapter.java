/*
 * Feeds a settings grid where each cell is a SettingView showing its item's drawable above its
 * name. Every cell's height is one third of the width given at construction.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.SettingGridItem;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.view.SettingView;

import java.util.List;

/**
 * 设置页网格：图标在上，名称在下
 */
public class SettingGridAdapter extends BaseAdapter {

	private List<SettingGridItem> dataList;
	private LayoutInflater inflater;
	private int item_height;

	// 每行个数
	private final int V_ITEM_NUM = 3;

	public SettingGridAdapter(List<SettingGridItem> dataList, Context context, int width) {
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
		// 宽度未测量时按屏幕宽度计算
		if (width == 0) {
			// A width of 0 means the caller had no measured width, so the device width is used
			// instead.
			width = Util.getDeviceWidth(context);
		}
		// Integer division. For example, a width of 1080 gives cells 360 px high.
		item_height = width / V_ITEM_NUM;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingView tv_settings_item_name;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_setting, null);
			// Layout params are set only on new views. Recycled views keep the same height because
			// item_height never changes.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, item_height));
		}
		// There is no holder, so the view is looked up on every call.
		tv_settings_item_name = (SettingView) convertView.findViewById(R.id.tv_settings_item_name);
		SettingGridItem item = dataList.get(position);
		tv_settings_item_name.setCompoundDrawablesWithIntrinsicBounds(0, item.getPicId(), 0, 0);
		tv_settings_item_name.setText(item.getName());
		return convertView;
	}
}
