/*
 * Tests search over the app list. The search screen is opened from the management list's search
 * row; typing filters the titles at once, and an app can be installed from the results.
 */
package cn.net.melrevik.portal.mobile.activity;

import static cn.net.melrevik.portal.mobile.activity.AppManageTest.openAppManage;
import static cn.net.melrevik.portal.mobile.activity.AppManageTest.shown;
import static cn.net.melrevik.portal.mobile.activity.AppManageTest.startHome;
import static cn.net.melrevik.portal.mobile.activity.AppManageTest.tapStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppSearchTest extends PortalTestBase {

	@Test
	public void filtersAppsByTitleAndInstallsFromTheResults() throws Exception {
		startHome();
		AppManageActivity manage = openAppManage();
		ListView list = manage.findViewById(R.id.lv_manage_app);
		// Row 0 of the management list holds the search entry.
		list.getAdapter().getView(0, null, list).findViewById(R.id.v_search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(manage).getNextStartedActivity()).setup().get();
		EditText field = search.findViewById(R.id.et_search);
		View results = search.findViewById(R.id.lv_search_result);

		// Results change as the text is set, without any submit; "新闻" has an update, so its row
		// offers that.
		field.setText("新闻");
		assertEquals("新闻 更新 ", shown(results));
		// An empty query shows no results at all, not the whole list.
		field.setText("");
		assertEquals("", shown(results));
		// Every title containing "校" matches; an app that is already installed shows no button.
		field.setText("校");
		assertEquals("校园风光 校车 安装 ", shown(results));

		tapStatus(results, "校车");
		// Installing from the results flips that row to uninstall once the package is unpacked.
		idleUntil(() -> shown(results).equals("校园风光 校车 卸载 "));
		assertEquals("校园风光 校车 卸载 ", shown(results));
		assertTrue(new File(Constants.getPluginEnterPath("bus")).exists());
		assertNotNull(new SqliteHelper(app).getPluginByIdAndUserId("bus", "guestID"));
	}
}
