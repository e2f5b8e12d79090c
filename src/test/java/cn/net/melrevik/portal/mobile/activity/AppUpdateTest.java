/*
 * Tests the update screen started from app management. It must update every listed app and record
 * the new version; a success or failure shows in each row and in a toast. The management list must
 * recount after the result comes back, and either a failed download or a package gone before
 * unpacking must keep the old version.
 */
package cn.net.melrevik.portal.mobile.activity;

import static cn.net.melrevik.portal.mobile.activity.AppManageTest.openAppManage;
import static cn.net.melrevik.portal.mobile.activity.AppManageTest.shown;
import static cn.net.melrevik.portal.mobile.activity.AppManageTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AppUpdateTest extends PortalTestBase {

	/** Taps the update row of app management; gives the start it asks for, with its own copy of the list as on a device. */
	private static ShadowActivity.IntentForResult tapUpdateRow(AppManageActivity manage) {
		ExpandableListView list = manage.findViewById(R.id.lv_manage_app);
		// Position 1 of the management list is the row that counts updatable apps.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(manage).getNextStartedActivityForResult();
		started.intent.putExtra("pluginList", new ArrayList<>((List<?>) started.intent.getSerializableExtra("pluginList")));
		return started;
	}

	@Test
	public void updatesEveryListedAppAndShowsItsResult() throws Exception {
		startHome();
		AppManageActivity manage = openAppManage();
		View list = manage.findViewById(R.id.lv_manage_app);
		ShadowActivity.IntentForResult started = tapUpdateRow(manage);
		AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, started.intent).setup().get();
		View updateList = update.findViewById(R.id.lv_app_update);
		// Only "新闻" has a newer version on the server.
		assertEquals("新闻 ", shown(updateList));

		// The bottom bar starts updating every listed app.
		update.findViewById(R.id.rl_bottom).performClick();
		// The test waits for the row's result and for the progress view to hide, so that both the
		// update and its ending have run.
		idleUntil(() -> shown(updateList).equals("新闻 更新成功 ")
				&& update.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
		// Every stored row for "news", for each user, must now hold version 2.
		for (Plugin news : new SqliteHelper(app).getPluginById("news")) {
			assertEquals("2", news.getVersion());
		}

		// Leaving through the title sets RESULT_OK.
		update.findViewById(R.id.tv_title).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		// The test hands the result to management itself, which then reloads the list and shows
		// zero updates.
		shadowOf(manage).receiveResult(started.intent, Activity.RESULT_OK, null);
		idleUntil(() -> shown(list).contains("有0个应用可更新"));
		assertTrue(shown(list).contains("有0个应用可更新"));
	}

	@Test
	public void aFailedUpdateSaysSoAndKeepsTheOldVersion() throws Exception {
		startHome();
		ShadowActivity.IntentForResult started = tapUpdateRow(openAppManage());
		AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, started.intent).setup().get();
		// The server is switched off only after the update screen has loaded, so just the download
		// fails.
		System.setProperty("portal.server", server.getBaseUrl() + "gone/");
		update.findViewById(R.id.rl_bottom).performClick();
		idleUntil(() -> "应用下载失败".equals(toastText())
				&& update.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
		assertEquals("应用下载失败", toastText());
		assertEquals("新闻 ", shown(update.findViewById(R.id.lv_app_update)));
		// The admin's row keeps version 1.
		assertEquals("1", new SqliteHelper(app).getPluginByIdAndUserId("news", "admin").getVersion());

		// the package arrives but is gone before it is unpacked
		System.setProperty("portal.server", server.getBaseUrl());
		// A fresh update screen is built from the same intent, so it lists the same app.
		AppUpdateActivity again = Robolectric.buildActivity(AppUpdateActivity.class, started.intent).setup().get();
		View list = again.findViewById(R.id.lv_app_update);
		again.findViewById(R.id.rl_bottom).performClick();
		// This waits without running the looper, so the zip is deleted before the app's reply
		// handler can unpack it.
		deleteOnceSaved(new File(Constants.JS_DOWNLOAD_PATH + "news.zip"));
		idleUntil(() -> shown(list).equals("新闻 更新失败 ")
				&& again.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
		assertEquals("新闻 更新失败 ", shown(list));
		// A failed unpack leaves the stored version at 1.
		assertEquals("1", new SqliteHelper(app).getPluginByIdAndUserId("news", "admin").getVersion());
	}
}
