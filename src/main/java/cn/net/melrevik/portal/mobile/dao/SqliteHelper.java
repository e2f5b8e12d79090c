/*
 * Wraps one FinalDb handle on the portal.db database and provides the app's reads and writes for
 * users, plugins, skins and plugin download records. Each filter is built as an SQL where string,
 * and every caller-supplied value is passed through escape before it is quoted. Plugin rows are
 * told apart by pluginId together with userId and, for native plugins, role. The native-plugin
 * queries that take a role match only rows whose userId is admin. Download records are split by an
 * isInPluginUpdateActivity flag of yes or no, and deleting or updating a record matches on
 * pluginId plus that flag.
 */
package cn.net.melrevik.portal.mobile.dao;

import android.content.Context;
import android.util.Log;

import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;
import cn.net.melrevik.portal.mobile.entity.Skin;
import cn.net.melrevik.portal.mobile.entity.User;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SqliteHelper {

	/**
	 * Created once per helper, and every method below goes through it, so all reads and writes
	 * share the same database file.
	 */
	private FinalDb finalDb;

	private String TAG = "SqliteHelper";

	public SqliteHelper(Context context) {
		finalDb = FinalDb.create(context, "portal.db");
	}

	// 转义单引号，供拼接到where子句中的值使用
	private static String escape(Object value) {
		// Doubles each single quote so the value stays inside its quoted literal, for example
		// O'Neil becomes O''Neil. A null argument becomes the text null through String.valueOf, so
		// it matches only rows holding that text, not SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}

	public void insertUser(User user) {
		finalDb.save(user);
	}

	public void deleteUser() {
		finalDb.deleteAll(User.class);
	}

	/**
	 * Treats the table as holding the logged-in user: returns the first row found, or null when
	 * the table is empty.
	 */
	public User getUser() {
		List<User> users = finalDb.findAll(User.class);
		if (users.size() > 0) {
			User user = users.get(0);
			return user;
		} else {
			return null;
		}

	}

	/**
	 * Deletes every row with the same pluginId and userId before saving, so repeated calls leave
	 * one row per pair instead of duplicates. Role is not part of the match, so a row for another
	 * role under that pair is removed too.
	 */
	public void insertPluginUnique(Plugin plugin) {
		deletePluginByIdAndUserId(plugin.getPluginId(), plugin.getUserId());
		finalDb.save(plugin);
	}

	public void insertPlugin(Plugin plugin) {
			finalDb.save(plugin);
	}

	/**
	 * Copies the version and display fields of the given plugin onto every stored row that shares
	 * its pluginId, whichever user owns the row.
	 */
	public void updateAllPluginsVersion(Plugin plugin) {
		
		List<Plugin> plugins = getPluginById(plugin.getPluginId());
		for (int i = 0; i < plugins.size(); ++i) {
			// A fresh object is used so that it carries only the fields copied below; the row's
			// own userId and role are not set on it.
			Plugin p = new Plugin();
			p.setVersion(plugin.getVersion());
			p.setData(plugin.getData());
			p.setColor(plugin.getColor());
			p.setIcon(plugin.getIcon());
			p.setTitle(plugin.getTitle());
			p.setType(plugin.getType());
			p.setRefresh(plugin.getRefresh());
			p.setIsPrivate(plugin.getIsPrivate());
			p.setSize(plugin.getSize());
			
			// Each update targets one stored row's userId and role, so with rows for users a and b
			// under the same pluginId, two separate updates run, one per owner.
			finalDb.update(
					p,
					"pluginId = '" + escape(plugin.getPluginId()) + "' and userId = '"
							+ escape(plugins.get(i).getUserId()) + "' and role = '"
							+ escape(plugins.get(i).getRole()) + "'");
		}
	}
    
	public List<Plugin> getPlugins1X1(){
		// Grid-size queries match size text such as 1_1, leave out native plugins and order by
		// pluginId.
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class, "size = '1_1' and isNativePlugin = '0'", "pluginId");
		return plugins;
	}
	
	public List<Plugin> getPlugins2X1(){
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class, "size = '2_1' and isNativePlugin = '0'", "pluginId");
		return plugins;
	}
	
	public List<Plugin> getPlugins2X2(){
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class, "size = '2_2' and isNativePlugin = '0'", "pluginId");
		return plugins;
	}
	
	public List<Plugin> getPlugins1X1ByUserId(String userId) {
		// Per-user queries return native and non-native plugins alike, ordered by serial.
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"size = '1_1' and userId = '" + escape(userId) + "'", "serial");
		return plugins;
	}

	public List<Plugin> getPlugins2X1ByUserId(String userId) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"size = '2_1' and userId = '" + escape(userId) + "'", "serial");
		return plugins;
	}
	
	public List<Plugin> getPlugins2X2ByUserId(String userId) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"size = '2_2' and userId = '" + escape(userId) + "'", "serial");
		return plugins;
	}
	
	public List<Plugin> getNativePlugins1X1(String role) {
		// Native plugins are looked up per role under the admin userId, ordered by serial.
		List<Plugin> plugins = finalDb
				.findAllByWhere(
						Plugin.class,
						"size = '1_1' and isNativePlugin = '1' and role = '"
								+ escape(role) + "'and userId = 'admin'",
						"serial");
		return plugins;
	}

	public List<Plugin> getNativePlugins2X1(String role) {
		List<Plugin> plugins = finalDb
				.findAllByWhere(
						Plugin.class,
						"size = '2_1' and isNativePlugin = '1' and role = '"
								+ escape(role)+ "'and userId = 'admin'",
						"serial");
		return plugins;
	}
	
	public List<Plugin> getNativePlugins2X2(String role) {
		List<Plugin> plugins = finalDb
				.findAllByWhere(
						Plugin.class,
						"size = '2_2' and isNativePlugin = '1' and role = '"
								+ escape(role)+ "'and userId = 'admin'",
						"serial");
		return plugins;
	}
	
	public List<Plugin> getAllPlugins() {
		List<Plugin> plugins = finalDb.findAll(Plugin.class);
		return plugins;
	}

	public List<Plugin> getAllPluginsByUserId(String id) {
		List<Plugin> plugins = finalDb
				.findAllByWhere(Plugin.class, "userId = '" + escape(id) + "'",
						"pluginId");
		return plugins;
	}

	public List<Plugin> getAllNativePlugins() {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"isNativePlugin = '1'", "pluginId");
		return plugins;
	}

	/**
	 * Uses the same filter and ordering as getAllNativePlugins(String role).
	 */
	public List<Plugin> getAllNativePluginsBySerial(String role) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"isNativePlugin = '1' and role = '" + escape(role) + "' and userId = 'admin'",
				"serial");
		return plugins;
	}
	
	public List<Plugin> getAllNativePlugins(String role) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"isNativePlugin = '1' and role = '" + escape(role) + "' and userId = 'admin'",
						"serial");
		return plugins;
	}
	public void deleteAllPlugins() {
		finalDb.deleteAll(Plugin.class);
	}

	public void deletePluginById(String id) {
		// Removes the plugin for every user and role, unlike deletePluginByIdAndUserId.
		finalDb.deleteByWhere(Plugin.class, "pluginId = '" + escape(id) + "'");
	}

	public void deletePluginByIdAndUserId(String id, String userId) {
		finalDb.deleteByWhere(Plugin.class, "pluginId = '" + escape(id)
				+ "' and userId = '" + escape(userId) + "'");
	}

	public List<Plugin> getPluginByName(String pluginName) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"title = '" + escape(pluginName) + "'");
		return plugins;
	}

	public List<Plugin> getPluginById(String pluginId) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"pluginId = '" + escape(pluginId) + "'");
		return plugins;
	}

	public List<Plugin> getPluginByUserId(String userId) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class, "userId = '"
				+ escape(userId) + "'");
		return plugins;
	}
	
	
	/**
	 * Returns the first match or null. No order is given, so if several rows share the title and
	 * user, the row returned is whichever the query yields first.
	 */
	public Plugin getPluginByNameAndUserId(String pluginName, String userId) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class, "title = '"
				+ escape(pluginName) + "' and userId = '" + escape(userId) + "'");
		Plugin plugin = null;
		if (plugins.size() > 0) {
			plugin = plugins.get(0);
		}
		return plugin;
	}

	public Plugin getPluginByIdAndUserId(String pluginId, String userId) {
		List<Plugin> plugins = finalDb
				.findAllByWhere(Plugin.class, "pluginId = '" + escape(pluginId)
						+ "' and userId = '" + escape(userId) + "'");
		Plugin plugin = null;
		if (plugins.size() > 0) {
			plugin = plugins.get(0);
		}
		return plugin;
	}

	/**
	 * Role narrows the match, since native plugins for different roles can share both pluginId and
	 * the admin userId.
	 */
	public Plugin getPluginByIdAndUserIdAndRole(String pluginId, String userId,
			String role) {
		List<Plugin> plugins = finalDb.findAllByWhere(Plugin.class,
				"pluginId = '" + escape(pluginId) + "' and userId = '" + escape(userId)
						+ "' and role = '" + escape(role) + "'");
		Plugin plugin = null;
		if (plugins.size() > 0) {
			plugin = plugins.get(0);
		}
		return plugin;
	}
	
	public void insertSkin(String dirName) {
		Skin skin = new Skin();
		skin.setDirection(dirName);
		finalDb.save(skin);
	}

	public List<Skin> getSkins() {
		List<Skin> skins = finalDb.findAll(Skin.class);
		return skins;
	}

	public void deleteSkin(String id) {
		finalDb.deleteByWhere(Skin.class, "id = '" + escape(id) + "'");
	}

	public Skin getSkinById(int id) {
		// The int id is concatenated directly; as a number it needs no escaping.
		List<Skin> skins = finalDb.findAllByWhere(Skin.class, "id = '" + id
				+ "'");
		Skin skin = null;
		if (skins.size() > 0) {
			skin = skins.get(0);
		}
		return skin;
	}

	/**
	 * Returns the record flagged no for this plugin, or null if there is none.
	 */
	public PluginDownloadInfo getPluginDownloadInfoOutsideUpdateActivity(String pluginId) {
		List<PluginDownloadInfo> infos = finalDb
				.findAllByWhere(PluginDownloadInfo.class, "pluginId = '"
						+ escape(pluginId) + "' and isInPluginUpdateActivity = 'no'");
		PluginDownloadInfo pluginDownloadInfo = null;
		if (infos.size() > 0) {
			pluginDownloadInfo = infos.get(0);
		}
		return pluginDownloadInfo;
	}
	
	public List<PluginDownloadInfo> getAllPluginDownloadInfoOutsideUpdateActivity() {
		List<PluginDownloadInfo> infos = finalDb
				.findAllByWhere(PluginDownloadInfo.class, "isInPluginUpdateActivity = 'no'");
		return infos;
	}
	
	//get by pluginId
	public PluginDownloadInfo getPluginDownloadInfoInUpdateActivity(String pluginId) {
		List<PluginDownloadInfo> infos = finalDb
				.findAllByWhere(PluginDownloadInfo.class, "pluginId = '"
						+ escape(pluginId) + "' and isInPluginUpdateActivity = 'yes'");
		PluginDownloadInfo pluginDownloadInfo = null;
		if (infos.size() > 0) {
			pluginDownloadInfo = infos.get(0);
		}
		return pluginDownloadInfo;
	}

	public List<PluginDownloadInfo> getAllPluginDownloadInfoInUpdateActivity() {
		List<PluginDownloadInfo> infos = finalDb
				.findAllByWhere(PluginDownloadInfo.class, "isInPluginUpdateActivity = 'yes'");
		return infos;
	}

	public void insertPluginDownloadInfo(PluginDownloadInfo pluginDownloadInfo) {
		finalDb.save(pluginDownloadInfo);
	}

	/**
	 * Matches on pluginId and the record's own flag, so deleting a yes record leaves a no record
	 * for the same plugin in place.
	 */
	public void deletePluginDownloadInfo(PluginDownloadInfo pluginDownloadInfo) {
		finalDb.deleteByWhere(PluginDownloadInfo.class, "pluginId = '"
				+ escape(pluginDownloadInfo.getPluginId()) + "' and isInPluginUpdateActivity = '"
				+ escape(pluginDownloadInfo.getIsInPluginUpdateActivity()) + "'");
	}

	public void deleteAllPluginDownloadInfo() {
		finalDb.deleteAll(PluginDownloadInfo.class);
	}

	public void updatePluginDownloadInfo(PluginDownloadInfo pluginDownloadInfo) {
		// Only progress is set on the new object; the where clause picks the record with the same
		// pluginId and the same yes or no flag.
		PluginDownloadInfo progressValues = new PluginDownloadInfo();
		progressValues.setProgress(pluginDownloadInfo.getProgress());
		finalDb.update(progressValues, "pluginId = '"
				+ escape(pluginDownloadInfo.getPluginId()) + "' and isInPluginUpdateActivity = '" + escape(pluginDownloadInfo.getIsInPluginUpdateActivity()) +"'");
	}

	public void deleteAllPluginDownloadInfoInUpdateActivity() {
		// Logs at error level, then removes every record flagged yes; records flagged no remain.
		Log.e("deleteAllPluginDownloadInfoInUpdateActivity", "remove all downloadinfo");
		finalDb.deleteByWhere(PluginDownloadInfo.class, "isInPluginUpdateActivity = 'yes'");
	}
}
