/*
 * Tracks the download progress of a single plugin, keyed by the pluginId string.
 */
package cn.net.melrevik.portal.mobile.entity;

/**
 * 插件下载进度，isInPluginUpdateActivity 为 "yes"/"no"
 */
public class PluginDownloadInfo {

	private int id;
	private String pluginId;
	/**
	 * Defaults to 0 until setProgress is called.
	 */
	private int progress;
	private String isInPluginUpdateActivity;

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

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getIsInPluginUpdateActivity() {
		return isInPluginUpdateActivity;
	}

	public void setIsInPluginUpdateActivity(String isInPluginUpdateActivity) {
		this.isInPluginUpdateActivity = isInPluginUpdateActivity;
	}
}
