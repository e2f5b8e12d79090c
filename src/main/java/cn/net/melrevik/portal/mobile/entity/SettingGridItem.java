/*
 * Pairs a drawable resource id with a name. SettingGridAdapter draws the drawable above the name.
 */
package cn.net.melrevik.portal.mobile.entity;

/**
 * 设置页网格项
 */
public class SettingGridItem {

	private int picId;
	private String name;

	public int getPicId() {
		return picId;
	}

	public void setPicId(int picId) {
		this.picId = picId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
