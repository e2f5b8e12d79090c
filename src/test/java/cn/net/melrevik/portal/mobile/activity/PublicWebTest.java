/*
 * Covers the public web screen, opened with a pluginId or an html address. A type-3 plugin is
 * loaded from its entry file and goes through the same version bar, failed update and successful
 * update as on plugin details. Uninstalling a plugin the server dropped removes only the current
 * user's row, and its files are deleted only when no row is left. Links open plugins in plugin
 * details, foreign pages get no token, and portal pages get it in the address and in a javascript
 * variable.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.entity.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PublicWebTest extends PortalTestBase {

	/**
	 * Runs the splash screen until it finishes; each test calls this before opening a page.
	 */
	private void startSplash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(splash::isFinishing);
	}

	private PublicWebActivity open(String extra, String value) {
		Intent intent = new Intent(app, PublicWebActivity.class).putExtra(extra, value);
		return Robolectric.buildActivity(PublicWebActivity.class, intent).setup().get();
	}

	@Test
	public void opensATypeThreePluginWithTheVersionCheckOrAnAddress() throws Exception {
		startSplash();
		// the device holds an older campus than the server's version 1
		SqliteHelper db = new SqliteHelper(app);
		Plugin campus = db.getPluginByIdAndUserIdAndRole("campus", "admin", "guest");
		campus.setVersion("0");
		db.updateAllPluginsVersion(campus);
		PublicWebActivity page = open("pluginId", "campus");
		WebView web = page.findViewById(R.id.wv_public_web);
		assertEquals("file:///" + Constants.getPluginEnterPath("campus"), shadowOf(web).getLastLoadedUrl());
		View bar = page.findViewById(R.id.rl_version_notice);
		idleUntil(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.plugin_have_new_version),
				((TextView) page.findViewById(R.id.tv_version_notice)).getText().toString());
		TextView button = page.findViewById(R.id.btn_version_notice);
		assertEquals(page.getString(R.string.plugin_update_now), button.getText().toString());

		// the package arrives but is gone before it is unpacked: the update says so and can be tried again
		button.performClick();
		deleteOnceSaved(new File(Constants.JS_DOWNLOAD_PATH + "campus.zip"));
		idleUntil(() -> toastText() != null);
		assertEquals("更新失败", toastText());
		// The failed update keeps the stored version at 0 and the button visible.
		assertEquals("0", db.getPluginByIdAndUserIdAndRole("campus", "admin", "guest").getVersion());
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		idleUntil(() -> page.getString(R.string.plugin_update_success).equals(toastText()));
		for (Plugin plugin : db.getPluginById("campus")) {
			assertEquals("1", plugin.getVersion());
		}
		String index = new String(Files.readAllBytes(Paths.get(Constants.getPluginEnterPath("campus"))), "UTF-8");
		assertTrue(index, index.contains("（版本 1）"));
		idleUntil(() -> bar.getVisibility() == View.GONE);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// With the html extra, the address is loaded exactly as given.
		PublicWebActivity about = open("html", Constants.getPortalWeb() + "about");
		assertEquals(Constants.getPortalWeb() + "about",
				shadowOf((WebView) about.findViewById(R.id.wv_public_web)).getLastLoadedUrl());
	}

	@Test
	public void uninstallsADeletedPluginAndKeepsItsFilesWhileAnotherUserHoldsIt() throws Exception {
		startSplash();
		// a type-3 app installed by the guest and by the student, that the server no longer offers
		SqliteHelper db = new SqliteHelper(app);
		// One Plugin object is inserted twice, once with guestID and once with 1001, giving two
		// rows of one type-3 plugin. The moved folder and zip make its files exist under
		// oldnotice.
		Plugin gone = db.getPluginByIdAndUserIdAndRole("notice", "admin", "guest");
		gone.setPluginId("oldnotice");
		gone.setType("3");
		gone.setIsNativePlugin("0");
		for (String userId : new String[] { "guestID", "1001" }) {
			gone.setUserId(userId);
			db.insertPlugin(gone);
		}
		File files = new File(Constants.JS_UNZIP_PATH + "oldnotice");
		File zip = new File(Constants.JS_DOWNLOAD_PATH + "oldnotice.zip");
		Files.move(Paths.get(Constants.JS_UNZIP_PATH + "notice"), files.toPath());
		Files.move(Paths.get(Constants.JS_DOWNLOAD_PATH + "notice.zip"), zip.toPath());

		PublicWebActivity page = open("pluginId", "oldnotice");
		idleUntil(() -> page.findViewById(R.id.rl_version_notice).getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.plugin_not_fund),
				((TextView) page.findViewById(R.id.tv_version_notice)).getText().toString());
		// The guest's uninstall finishes the screen and removes only the guest's row. The folder
		// and zip stay because the 1001 row still holds them.
		page.findViewById(R.id.btn_version_notice).performClick();
		assertTrue(page.isFinishing());
		assertEquals(1, db.getPluginById("oldnotice").size());
		assertTrue(files.exists() && zip.exists());

		signIn("student");
		// The student removes the last row, so this time the folder and zip are deleted.
		PublicWebActivity student = open("pluginId", "oldnotice");
		idleUntil(() -> student.findViewById(R.id.rl_version_notice).getVisibility() == View.VISIBLE);
		student.findViewById(R.id.btn_version_notice).performClick();
		assertTrue(db.getPluginById("oldnotice").isEmpty());
		assertFalse(files.exists() || zip.exists());
	}

	@Test
	public void linksOpenPluginsAndCarryTheToken() throws Exception {
		User user = signIn("student");
		startSplash();
		PublicWebActivity page = open("html", Constants.getPortalWeb() + "help");
		WebView web = page.findViewById(R.id.wv_public_web);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Unlike plugin details, js-native here opens PluginDetailsActivity with the pluginId
		// instead of loading the file in place.
		assertTrue(client.shouldOverrideUrlLoading(web, "js-native://library"));
		Intent plugin = shadowOf(page).getNextStartedActivity();
		assertEquals(PluginDetailsActivity.class.getName(), plugin.getComponent().getClassName());
		assertEquals("library", plugin.getStringExtra("pluginId"));
		assertFalse(client.shouldOverrideUrlLoading(web, "js-native://gone"));
		assertEquals("插件包异常或不存在", toastText());

		// the token goes to the portal's pages, not to other sites
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		// A foreign address returns true and is loaded unchanged, without the token.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/a"));
		assertEquals("http://example.org/a", shadowOf(web).getLastLoadedUrl());
		// The address already has a query, so the token is appended with &c_s_t= rather than
		// ?c_s_t=.
		client.shouldOverrideUrlLoading(web, Constants.getPortalWeb() + "u/userinfo?userid=1003");
		assertEquals(Constants.getPortalWeb() + "u/userinfo?userid=1003&c_s_t=" + user.getToken(),
				shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, "http://example.org/a", null);
		assertEquals("javascript:var c_s_t=''", shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, Constants.getPortalWeb() + "help", null);
		assertEquals("javascript:var c_s_t='" + user.getToken() + "'", shadowOf(web).getLastLoadedUrl());
		web.loadUrl("http://example.org/a");
		client.shouldOverrideUrlLoading(web, "js-set://token");
		assertEquals("javascript:var c_s_t=''", shadowOf(web).getLastLoadedUrl());

		// the location is given once the user allows it
		assertEquals(Boolean.TRUE, answerLocationRequest(web, AlertDialog.BUTTON_POSITIVE));

		// Tapping the title finishes the screen.
		page.findViewById(R.id.tv_title).performClick();
		assertTrue(page.isFinishing());
	}
}
