/*
 * Draws a flat list of Element nodes as an indented tree. Each row is padded by its level and
 * shows an open or closed arrow when the node has children. Rows follow elements, the shown list.
 * getElements returns that live list, so changes made outside then need notifyDataSetChanged.
 * elementsData is only stored and returned.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.Element;

import java.util.ArrayList;

/**
 * 通讯录树形列表适配器
 * elements 为当前显示的节点，elementsData 为全部节点
 */
public class TreeViewAdapter extends BaseAdapter {

	private ArrayList<Element> elements;
	private ArrayList<Element> elementsData;
	private LayoutInflater inflater;
	// 每一层级的缩进
	private int indentionBase;

	public TreeViewAdapter(Context context, ArrayList<Element> elements,
			ArrayList<Element> elementsData) {
		this.elements = elements;
		this.elementsData = elementsData;
		inflater = LayoutInflater.from(context);
		// getDimension returns pixels as a float, and the cast truncates it.
		indentionBase = (int) context.getResources().getDimension(
				R.dimen.dimen_dip_twenty);
	}

	public ArrayList<Element> getElements() {
		return elements;
	}

	public ArrayList<Element> getElementsData() {
		return elementsData;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.tree_list_item, null);
			holder.disclosureImg = (ImageView) convertView.findViewById(R.id.tv1);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions index the shown list, not the full node set.
		Element element = elements.get(position);
		// 按层级缩进
		convertView.setPadding(indentionBase * (element.getLevel() + 1),
				convertView.getPaddingTop(), convertView.getPaddingRight(),
				convertView.getPaddingBottom());
		holder.contentText.setText(element.getContent());
		if (element.isHasChildren()) {
			holder.disclosureImg.setImageResource(element.isExpanded() ? R.drawable.arrow_open
					: R.drawable.arrow_close);
			// Set back to VISIBLE because a recycled row may have been a leaf left INVISIBLE.
			holder.disclosureImg.setVisibility(View.VISIBLE);
		} else {
			// 叶子节点不显示箭头，保留位置对齐
			holder.disclosureImg.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView disclosureImg;
		TextView contentText;
	}
}
