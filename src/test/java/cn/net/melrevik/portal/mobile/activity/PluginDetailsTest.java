/*
 * Covers the plugin details screen: loading the entry file, the version bar that offers an update
 * or an uninstall, the js-native, js-jump and js-call link schemes, and which pages get the token.
 * Each test runs the splash screen first. The update is tried twice. On the first try the zip is
 * deleted once saved, so the update fails and keeps version 1. On the second try it succeeds:
 * every row reaches version 2, the index file holds the new text, the bar hides and the page
 * reloads once.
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
import org.robolectric.util.ReflectionHelpers;

public class PluginDetailsTest extends PortalTestBase {

	/**
	 * Runs the splash screen until it finishes; each test calls this before opening a plugin.
	 */
	private void startSplash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(splash::isFinishing);
	}

	private PluginDetailsActivity open(String pluginId) {
		Intent intent = new Intent(app, PluginDetailsActivity.class).putExtra("pluginId", pluginId);
		return Robolectric.buildActivity(PluginDetailsActivity.class, intent).setup().get();
	}

	@Test
	public void loadsThePluginAndUpdatesItToTheServersNewerVersion() throws Exception {
		startSplash();
		// the built-in notice is at the server's version: no bar
		PluginDetailsActivity notice = open("notice");
		// newestPlugin is private and read by reflection. Once it is non-null the server check is
		// done, so a GONE bar then means "no newer version" rather than "not checked yet".
		idleUntil(() -> ReflectionHelpers.getField(notice, "newestPlugin") != null);
		assertEquals(View.GONE, notice.findViewById(R.id.rl_version_notice).getVisibility());

		PluginDetailsActivity details = open("news");
		WebView web = details.findViewById(R.id.wv_plugin_details);
		assertEquals("file:///" + Constants.getPluginEnterPath("news"), shadowOf(web).getLastLoadedUrl());
		View bar = details.findViewById(R.id.rl_version_notice);
		idleUntil(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals(details.getString(R.string.plugin_have_new_version),
				((TextView) details.findViewById(R.id.tv_version_notice)).getText().toString());
		TextView button = details.findViewById(R.id.btn_version_notice);
		assertEquals(details.getString(R.string.plugin_update_now), button.getText().toString());

		// the package arrives but is gone before it is unpacked: the update says so and can be tried again
		button.performClick();
		deleteOnceSaved(new File(Constants.JS_DOWNLOAD_PATH + "news.zip"));
		idleUntil(() -> toastText() != null);
		assertEquals("更新失败", toastText());
		// The failed update must leave the stored version at 1 and keep the button visible for a
		// retry.
		assertEquals("1", new SqliteHelper(app).getPluginByIdAndUserId("news", "admin").getVersion());
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		idleUntil(() -> details.getString(R.string.plugin_update_success).equals(toastText()));
		// Every stored row of news, whichever user holds it, is set to version 2.
		for (Plugin plugin : new SqliteHelper(app).getPluginById("news")) {
			assertEquals("2", plugin.getVersion());
		}
		String index = new String(Files.readAllBytes(Paths.get(Constants.getPluginEnterPath("news"))), "UTF-8");
		// The file's text is passed as the assertion message, so a failure shows what was
		// unpacked.
		assertTrue(index, index.contains("（版本 2）"));
		idleUntil(() -> bar.getVisibility() == View.GONE);
		// Exactly one reload happens after the successful update.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void offersToUninstallAPluginTheServerDeletedAndRemovesIt() throws Exception {
		startSplash();
		// the guest's own install of a plugin that the server no longer offers
		SqliteHelper db = new SqliteHelper(app);
		// Copies the guest-role notice plugin under the new id oldnotice for guestID as a
		// non-native plugin. Its unpacked folder and zip are moved to match, so the files exist
		// locally under an id the server does not offer.
		Plugin gone = db.getPluginByIdAndUserIdAndRole("notice", "admin", "guest");
		gone.setPluginId("oldnotice");
		gone.setUserId("guestID");
		gone.setIsNativePlugin("0");
		db.insertPlugin(gone);
		Files.move(Paths.get(Constants.JS_UNZIP_PATH + "notice"), Paths.get(Constants.JS_UNZIP_PATH + "oldnotice"));
		Files.move(Paths.get(Constants.JS_DOWNLOAD_PATH + "notice.zip"), Paths.get(Constants.JS_DOWNLOAD_PATH + "oldnotice.zip"));
		PluginDetailsActivity details = open("oldnotice");
		idleUntil(() -> details.findViewById(R.id.rl_version_notice).getVisibility() == View.VISIBLE);
		assertEquals(details.getString(R.string.plugin_not_fund),
				((TextView) details.findViewById(R.id.tv_version_notice)).getText().toString());
		TextView button = details.findViewById(R.id.btn_version_notice);
		assertEquals(details.getString(R.string.plugin_uninstall_now), button.getText().toString());

		button.performClick();
		// With only this one row holding the plugin, uninstalling finishes the screen at once and
		// removes the row, the folder and the zip.
		assertTrue(details.isFinishing());
		assertTrue(db.getPluginById("oldnotice").isEmpty());
		assertFalse(new File(Constants.JS_UNZIP_PATH + "oldnotice").exists());
		assertFalse(new File(Constants.JS_DOWNLOAD_PATH + "oldnotice.zip").exists());
	}

	@Test
	public void jsLinksDoWhatTheySay() throws Exception {
		startSplash();
		PluginDetailsActivity details = open("news");
		WebView web = details.findViewById(R.id.wv_plugin_details);
		WebViewClient client = shadowOf(web).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(web, "js-native://library"));
		assertEquals("file:///" + Constants.getPluginEnterPath("library"), shadowOf(web).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(web, "js-native://gone"));
		assertEquals("插件包异常或不存在", toastText());

		assertTrue(client.shouldOverrideUrlLoading(web, "js-jump://example.org/a"));
		Intent jump = shadowOf(details).getNextStartedActivity();
		assertEquals(PublicWebActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals("http://example.org/a", jump.getStringExtra("html"));
		client.shouldOverrideUrlLoading(web, "js-jump://https//example.org/b");
		assertEquals("https://example.org/b", shadowOf(details).getNextStartedActivity().getStringExtra("html"));

		// js-call carries query-style pairs. Here callto starts ACTION_DIAL with tel:10086 and
		// smsto starts ACTION_SENDTO with smsto:10086.
		client.shouldOverrideUrlLoading(web, "js-call://action=callto&phone=10086");
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());
		client.shouldOverrideUrlLoading(web, "js-call://action=smsto&phone=10086&info=hi");
		Intent sms = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:10086", sms.getAction() + " " + sms.getDataString());
		// back calls goBack only when the view can go back, so that is set first; close finishes
		// the screen.
		shadowOf(web).setCanGoBack(true);
		client.shouldOverrideUrlLoading(web, "js-call://action=back");
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		client.shouldOverrideUrlLoading(web, "js-call://action=close");
		assertTrue(details.isFinishing());
	}

	@Test
	public void givesTheTokenAndLocationOnlyToItsOwnPagesAndThePortal() throws Exception {
		User user = signIn("student");
		startSplash();
		PluginDetailsActivity details = open("news");
		WebView web = details.findViewById(R.id.wv_plugin_details);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// File pages may not read other file or universal URLs.
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

		// A foreign address is loaded unchanged. A portal server address gets ?c_s_t= and the
		// user's token appended.
		client.shouldOverrideUrlLoading(web, "http://example.org/a");
		assertEquals("http://example.org/a", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, Constants.getPortalServer() + "about");
		assertEquals(Constants.getPortalServer() + "about?c_s_t=" + user.getToken(), shadowOf(web).getLastLoadedUrl());
		// When a page starts, a javascript line sets c_s_t: empty for a foreign page, and the
		// token for the plugin's own entry file.
		client.onPageStarted(web, "http://example.org/a", null);
		assertEquals("javascript:var c_s_t=''", shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, "file:///" + Constants.getPluginEnterPath("news"), null);
		assertEquals("javascript:var c_s_t='" + user.getToken() + "'", shadowOf(web).getLastLoadedUrl());

		// a page's request for the location waits for the user's answer
		assertEquals(Boolean.FALSE, answerLocationRequest(web, AlertDialog.BUTTON_NEGATIVE));
	}
}
