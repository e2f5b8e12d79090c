package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppManageTest extends PortalTestBase {

	/** Runs SplashActivity (it installs the built-ins) and opens the home it starts. */
	static MasterStyle_H_Activity startHome() throws Exception {
		// The home screen is built from the intent the splash started, which only exists once the
		// splash has finished.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(splash::isFinishing);
		return Robolectric.buildActivity(MasterStyle_H_Activity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
	}

	/** Opens app management as the settings tab does and waits for the server's list. */
	static AppManageActivity openAppManage() throws Exception {
		AppManageActivity manage = Robolectric.buildActivity(AppManageActivity.class).setup().get();
		// "新闻" showing in the list means the server's reply has arrived and been drawn.
		idleUntil(() -> shown(manage.findViewById(R.id.lv_manage_app)).contains("新闻"));
		return manage;
	}

	/** The visible texts of a view, rows of lists and grids included. */
	static String shown(View view) {
		StringBuilder sb = new StringBuilder();
		// Hidden views add nothing, so a hidden button or row does not count; each text is
		// followed by one space.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		} else if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				sb.append(shown(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Taps the install/uninstall button of the list row that shows the title. */
	static void tapStatus(View listView, String title) {
		AdapterView<?> list = (AdapterView<?>) listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so it reflects the adapter's current data.
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.tv_app_name);
			if (name != null && name.getText().toString().equals(title)) {
				row.findViewById(R.id.tv_app_status).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void listsGroupedAppsInstallsAndUninstallsOneAndCountsUpdates() throws Exception {
		MasterStyle_H_Activity home = startHome();
		AppManageActivity manage = openAppManage();
		View list = manage.findViewById(R.id.lv_manage_app);
		// The header counts one updatable app, then the groups follow in initial order; only apps
		// that are not installed show an install label.
		assertTrue(shown(list), shown(list).endsWith("有1个应用可更新 S 食堂 安装 T 天气 安装 通知公告 图书馆 X 校车 安装 校园风光 新闻 "));

		tapStatus(list, "食堂");
		// After the download and unpacking, the row's label changes to uninstall.
		idleUntil(() -> shown(list).contains("食堂 卸载"));
		// The install is checked in three places: the unpacked entry file, the guest user's
		// database row and the home list.
		assertTrue(new File(Constants.getPluginEnterPath("canteen")).exists());
		assertNotNull(new SqliteHelper(app).getPluginByIdAndUserId("canteen", "guestID"));
		assertTrue(shown(home.findViewById(R.id.lv_home)).contains("食堂"));

		// Tapping an installed app's row asks for confirmation before uninstalling.
		tapStatus(list, "食堂");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定卸载此应用吗？", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
		dialog.findViewById(R.id.dialog_uninstall).performClick();
		// Running the looper lets the uninstall and its toast finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("应用已卸载", toastText());
		assertNull(new SqliteHelper(app).getPluginByIdAndUserId("canteen", "guestID"));
		assertFalse(new File(Constants.JS_UNZIP_PATH + "canteen").exists());
		assertTrue(shown(list).contains("食堂 安装"));
		assertFalse(shown(home.findViewById(R.id.lv_home)).contains("食堂"));
	}

	@Test
	public void aFailingServerLeavesTheLastListAndAFailedInstallSaysSo() throws Exception {
		startHome();
		openAppManage();
		// From here on, requests go to a path the server does not serve, so they fail.
		System.setProperty("portal.server", server.getBaseUrl() + "gone/");
		AppManageActivity manage = Robolectric.buildActivity(AppManageActivity.class).setup().get();
		View list = manage.findViewById(R.id.lv_manage_app);
		tapStatus(list, "食堂");
		// The install's download fails, and the app reports this with a toast.
		idleUntil(() -> "应用下载失败".equals(toastText()));
		assertEquals("应用下载失败", toastText());
		// The list still shows the same text as after the last successful load.
		assertTrue(shown(list).endsWith("有1个应用可更新 S 食堂 安装 T 天气 安装 通知公告 图书馆 X 校车 安装 校园风光 新闻 "));
		assertNull(new SqliteHelper(app).getPluginByIdAndUserId("canteen", "guestID"));
	}
}
