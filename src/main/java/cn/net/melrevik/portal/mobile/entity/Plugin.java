/*
 * A plugin record. Serializable lets a whole list travel in an Intent extra.
 */
package cn.net.melrevik.portal.mobile.entity;

import java.io.Serializable;

/**
 * 插件信息（存于本地数据库，列表以 "pluginList" 经 Intent 传递）
 */
public class Plugin implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized plugins readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric id, distinct from the string pluginId.
	 */
	private int id;
	private String pluginId;
	private String title;
	private String icon;
	private String color;
	private String intro;
	private String version;
	private String data;
	private String type;
	private String refresh;
	/**
	 * Flags such as isPrivate and isNativePlugin are strings, so compare them with equals, not as
	 * booleans.
	 */
	private String isPrivate;
	private String size;
	private String role;
	private String userId;
	private String isNativePlugin;
	/**
	 * A boxed Integer, so it may be null, unlike the int fields, which default to 0.
	 */
	private Integer serial;
	/**
	 * An int that defaults to 0 until setProgress is called.
	 */
	private int progress;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRefresh() {
		return refresh;
	}

	public void setRefresh(String refresh) {
		this.refresh = refresh;
	}

	public String getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(String isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIsNativePlugin() {
		return isNativePlugin;
	}

	public void setIsNativePlugin(String isNativePlugin) {
		this.isNativePlugin = isNativePlugin;
	}

	public Integer getSerial() {
		return serial;
	}

	public void setSerial(Integer serial) {
		this.serial = serial;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
