/*
 * A skin. PerSettingActivity saves its id as the applied skin and deletes the file at direction
 * when the skin is removed.
 */
package cn.net.melrevik.portal.mobile.entity;

/**
 * 皮肤，direction 为图片文件路径
 */
public class Skin {

	private int id;
	private String direction;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
