/*
 * Values read from a plugin's config.xml. PluginConfigXmlParser fills pluginId, title and version,
 * and leaves id at 0.
 */
package cn.net.melrevik.portal.mobile.entity;

/**
 * 插件 config.xml 中的信息
 */
public class PluginConfigAndInfo {

	private int id;
	private String pluginId;
	private String title;
	private String version;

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
