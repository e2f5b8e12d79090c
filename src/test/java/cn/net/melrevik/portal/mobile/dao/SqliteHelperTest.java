/*
 * Exercises SqliteHelper's plugin tables, where one plugin id can sit in several rows, one per
 * user and role, and download-progress rows are split by whether they belong to the update screen.
 * One test checks what updates change and keep; the other checks which rows each finder returns,
 * in what order, and that quotes in values work.
 */
package cn.net.melrevik.portal.mobile.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.PluginDownloadInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class SqliteHelperTest extends PortalTestBase {

	/**
	 * Builds a plugin whose title equals its id and whose version is "1"; a null argument leaves
	 * that field unset, which lets the update test tell which fields an update touches.
	 */
	private static Plugin plugin(String id, String userId, String role, String size, Integer serial, String isNative) {
		Plugin p = new Plugin();
		p.setPluginId(id);
		p.setTitle(id);
		p.setVersion("1");
		p.setUserId(userId);
		p.setRole(role);
		p.setSize(size);
		p.setSerial(serial);
		p.setIsNativePlugin(isNative);
		return p;
	}

	private static String ids(List<Plugin> plugins) {
		return plugins.stream().map(Plugin::getPluginId).collect(Collectors.joining(","));
	}

	@Test
	public void updatesKeepTheFieldsTheyDoNotSet() {
		SqliteHelper db = new SqliteHelper(app);
		db.insertPlugin(plugin("news", "admin", "guest", "1_1", 1, "1"));
		db.insertPlugin(plugin("news", "admin", "student", "1_1", 1, "1"));
		db.insertPlugin(plugin("news", "1001", "student", "1_1", 3, "0"));
		db.insertPlugin(plugin("bus", "1001", "student", "2_1", 6, "0"));
		Plugin newer = plugin("news", null, null, "1_1", null, null);
		newer.setVersion("2");
		newer.setTitle("要闻");
		// The update sets only id, size, version and title. The three news rows must take the new
		// version and title but keep their own serial, role and native flag, and the bus row keeps
		// version "1".
		db.updateAllPluginsVersion(newer);
		assertEquals(3, db.getPluginById("news").size());
		for (Plugin p : db.getPluginById("news")) {
			assertEquals("2", p.getVersion());
			assertEquals("要闻", p.getTitle());
		}
		Plugin own = db.getPluginByIdAndUserIdAndRole("news", "1001", "student");
		assertEquals(Integer.valueOf(3), own.getSerial());
		assertEquals("0", own.getIsNativePlugin());
		assertEquals("1", db.getPluginByIdAndUserIdAndRole("news", "admin", "guest").getIsNativePlugin());
		assertEquals("1", db.getPluginByIdAndUserId("bus", "1001").getVersion());

		PluginDownloadInfo no = new PluginDownloadInfo(), yes = new PluginDownloadInfo();
		no.setPluginId("news");
		no.setIsInPluginUpdateActivity("no");
		yes.setPluginId("news");
		yes.setIsInPluginUpdateActivity("yes");
		yes.setProgress(20);
		// Two progress rows for the same plugin, one outside the update screen and one inside it;
		// updating the "no" row must leave the other at 20.
		db.insertPluginDownloadInfo(no);
		db.insertPluginDownloadInfo(yes);
		no.setProgress(55);
		db.updatePluginDownloadInfo(no);
		assertEquals(55, db.getPluginDownloadInfoOutsideUpdateActivity("news").getProgress());
		assertEquals("no", db.getPluginDownloadInfoOutsideUpdateActivity("news").getIsInPluginUpdateActivity());
		assertEquals(20, db.getPluginDownloadInfoInUpdateActivity("news").getProgress());
		db.deletePluginDownloadInfo(yes);
		assertNull(db.getPluginDownloadInfoInUpdateActivity("news"));
		assertEquals(1, db.getAllPluginDownloadInfoOutsideUpdateActivity().size());
	}

	@Test
	public void findersSelectByUserRoleAndSizeInTheirOrder() {
		SqliteHelper db = new SqliteHelper(app);
		db.insertPlugin(plugin("weather", "1001", "student", "1_1", 7, "0"));
		db.insertPlugin(plugin("canteen", "1001", "student", "1_1", 5, "0"));
		db.insertPlugin(plugin("grades", "1001", "student", "1_1", 2, "1"));
		db.insertPlugin(plugin("bus", "1001", "student", "2_1", 6, "0"));
		db.insertPlugin(plugin("news", "1002", "teacher", "1_1", 1, "0"));
		db.insertPlugin(plugin("notice", "admin", "student", "1_1", 8, "1"));
		db.insertPlugin(plugin("news", "admin", "student", "1_1", 1, "1"));
		db.insertPlugin(plugin("news", "admin", "guest", "1_1", 1, "1"));
		db.insertPlugin(plugin("campus", "admin", "student", "2_2", 4, "1"));
		// User finders return only that user's rows of the given size, in serial order: grades 2,
		// canteen 5, weather 7.
		assertEquals("grades,canteen,weather", ids(db.getPlugins1X1ByUserId("1001")));
		assertEquals("bus", ids(db.getPlugins2X1ByUserId("1001")));
		// Across sizes, this user's rows come back in id order (bus, canteen, grades, weather),
		// not serial order.
		assertEquals("bus,canteen,grades,weather", ids(db.getAllPluginsByUserId("1001")));
		// Without a user, only non-native 1x1 rows of any user are returned; the news here is the
		// teacher's row.
		assertEquals("canteen,news,weather", ids(db.getPlugins1X1()));
		// Native finders take a role rather than a user and return native rows for that role.
		// getAllNativePlugins keeps serial order: news 1, campus 4, notice 8.
		assertEquals("news,notice", ids(db.getNativePlugins1X1("student")));
		assertEquals("campus", ids(db.getNativePlugins2X2("student")));
		assertEquals("news,campus,notice", ids(db.getAllNativePlugins("student")));
		assertEquals("news", ids(db.getAllNativePlugins("guest")));

		// Apostrophes in the id, user and title check that the queries cope with quotes. The
		// second unique insert must not add a second row.
		Plugin quoted = plugin("it's", "o'neil", "student", "1_1", 1, "0");
		quoted.setTitle("Bob's");
		db.insertPluginUnique(quoted);
		db.insertPluginUnique(quoted);
		assertEquals("it's", db.getPluginByNameAndUserId("Bob's", "o'neil").getPluginId());
		assertEquals(1, db.getPluginByUserId("o'neil").size());
		db.deletePluginByIdAndUserId("it's", "o'neil");
		assertNull(db.getPluginByIdAndUserId("it's", "o'neil"));
	}
}
