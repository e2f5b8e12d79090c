/*
 * Starts the splash screen and checks where it hands off. On a first launch it installs the
 * built-in plugins from bundled archives and opens the home screen of the saved style. With a
 * saved user it checks the stored token, keeping a valid one and signing out one the server
 * rejects.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.User;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartUpTest extends PortalTestBase {

	private String startSplash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void installsBuiltInPluginsAndOpensTheHomeOfTheSavedStyle() throws Exception {
		assertEquals(MasterStyle_H_Activity.class.getName(), startSplash());
		SqliteHelper db = new SqliteHelper(app);
		assertEquals(4, db.getAllNativePlugins("guest").size());
		assertTrue(new File(Constants.JS_DOWNLOAD_PATH + "campus.zip").exists());
		assertTrue(new File(Constants.getPluginEnterPath("campus")).exists());
		assertTrue(new File(Constants.JS_UNZIP_PATH + "news/images/news_1.png").exists());

		// Style 2 selects the vertical home; with no style saved, the first launch above opened
		// the horizontal one.
		SharedPreferencesUtil.setHomeStyle(app, 2);
		assertEquals(MasterStyle_V_Activity.class.getName(), startSplash());
	}

	@Test
	public void checksTheSavedTokenAndSignsOutAStaleOne() throws Exception {
		User user = signIn("student");
		startSplash();
		assertEquals(user.getToken(), new SqliteHelper(app).getUser().getToken());

		signIn("student");
		User stale = new SqliteHelper(app).getUser();
		stale.setToken("stale");
		// Deleting and then reinserting replaces the saved user with a copy whose token the server
		// will not accept.
		new SqliteHelper(app).deleteUser();
		new SqliteHelper(app).insertUser(stale);
		startSplash();
		assertNull(app.getCurrentUser());
		assertNull(new SqliteHelper(app).getUser());
	}
}
