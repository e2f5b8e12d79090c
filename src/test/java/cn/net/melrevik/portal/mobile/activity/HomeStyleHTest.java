/*
 * Drives the H-style home screen end to end under Robolectric. The first test runs the splash
 * screen to its end and adds a private copy of the grades plugin for the guest. It then builds the
 * home and checks the app grid, a recycled 2x2 grid cell, the header tiles and the bottom tabs.
 * Last, a teacher signs in and the login broadcast is sent, and the header is checked again. The
 * second test gives a student a style value of 6 and checks that no native header is built, yet
 * the home list still shows after a refresh message.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.adapter.HomeGridStyle0Adapter_2;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeStyleHTest extends PortalTestBase {

	private MasterStyle_H_Activity home;

	/**
	 * Clicks the view with this id on the current home and returns the next started activity, or
	 * null when the click started none. The field home must be built before this is called.
	 */
	private Intent tap(int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void tabsSwitchAndTheHeaderFollowsTheUsersStyleAndOpensPlugins() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(splash::isFinishing);
		// Started activities sit in one shared queue, so popping the splash's own start here keeps
		// it out of the later checks made through the home.
		shadowOf(splash).getNextStartedActivity();
		// Copies the grades plugin of the admin's student role, stores it as a non-native plugin
		// owned by guestID, and so gives the guest's grid a private app.
		Plugin privateApp = new SqliteHelper(app).getPluginByIdAndUserIdAndRole("grades", "admin", "student");
		privateApp.setUserId("guestID");
		privateApp.setIsNativePlugin("0");
		new SqliteHelper(app).insertPlugin(privateApp);
		home = Robolectric.buildActivity(MasterStyle_H_Activity.class).setup().get();

		// a guest's private app in the grid asks for login first
		ListView list = home.findViewById(R.id.lv_home);
		// The app grid is the list row right after the header views, so asking the adapter for
		// that position inflates the row that holds the grid.
		GridView grid = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.gv_home_app);
		grid.performItemClick(null, 0, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// a 2x2 cell recycled at another position shows and opens that position's plugin
		Plugin campus = new SqliteHelper(app).getPluginByIdAndUserIdAndRole("campus", "admin", "guest");
		HomeGridStyle0Adapter_2 cells = new HomeGridStyle0Adapter_2(home, app, Arrays.asList(privateApp, campus));
		// The view built for position 0 is passed back as the convertView for position 1. The
		// assertions then show that the recycled cell is rebound to the second plugin and does not
		// keep the first one's page or click target.
		View cell = cells.getView(1, cells.getView(0, null, grid), grid);
		assertEquals(campus.getData(), shadowOf((WebView) cell.findViewById(R.id.wv_home_style0_2x2_content)).getLastLoadedUrl());
		cell.findViewById(R.id.v_home_style0_2x2_click).performClick();
		assertEquals(PublicWebActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// guest: header style 1 with the guest's built-ins
		assertNotNull(home.findViewById(R.id.fragment_rl_1x1_5));
		assertEquals("新闻", ((TextView) home.findViewById(R.id.fragment_header_tv_1x1_1)).getText().toString());
		assertEquals("通知公告", ((TextView) home.findViewById(R.id.fragment_header_tv_1x1_2)).getText().toString());
		Intent news = tap(R.id.fragment_rl_1x1_1);
		assertEquals(PluginDetailsActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("news", news.getStringExtra("pluginId"));
		assertEquals(PublicWebActivity.class.getName(), tap(R.id.fragment_header_v_2x2_1).getComponent().getClassName());
		// the 2x2 tile shows the built-in page that the packaged assets hold
		WebView tile = home.findViewById(R.id.fragment_header_wv_2x2_1);
		assertEquals("file:///android_asset/campus.html", shadowOf(tile).getLastLoadedUrl());
		// open throws when the packaged assets lack campus.html, so the test fails here if the
		// tile's page does not exist.
		home.getAssets().open("campus.html").close();
		// Deleting the library entry file makes the 2x1 tile start nothing and show the
		// plugin_unusable toast instead.
		new File(Constants.getPluginEnterPath("library")).delete();
		assertNull(tap(R.id.fragment_rl_2x1_1));
		assertEquals(home.getString(R.string.plugin_unusable), toastText());

		LinearLayout tabs = home.findViewById(R.id.rl_bottom);
		// For a guest, tab index 2 starts the login screen rather than switching.
		tabs.getChildAt(2).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		tabs.getChildAt(3).performClick();
		// The tab switch only takes effect once the main looper runs, so visibility is read after
		// idling.
		shadowOf(home.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.gv_settings).isShown());
		assertFalse(home.findViewById(R.id.lv_home).isShown());
		tabs.getChildAt(0).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.lv_home).isShown());
		assertFalse(home.findViewById(R.id.gv_settings).isShown());

		// teacher logs in: header style 2 with the private built-in among the teacher's
		signIn("teacher");
		// Extra value 1 under this action is the same value a successful login broadcasts. The
		// wait ends once a 2x1_2 header tile exists, which marks the rebuilt header.
		app.sendBroadcast(new Intent("user_or_system_operation_response").putExtra("user_or_system_operation_response", 1));
		idleUntil(() -> home.findViewById(R.id.fragment_header_tv_2x1_2) != null);
		// The rebuilt header has no fifth 1x1 tile, unlike the guest's.
		assertNull(home.findViewById(R.id.fragment_rl_1x1_5));
		assertEquals("成绩查询", ((TextView) home.findViewById(R.id.fragment_header_tv_1x1_2)).getText().toString());
		assertEquals("grades", tap(R.id.fragment_rl_1x1_2).getStringExtra("pluginId"));
	}

	@Test
	public void aUserStyleOutsideOneToFiveShowsNoNativeHeaderAndStillRefreshes() throws Exception {
		// A style of 6 lies outside the 1 to 5 range, so the home gets no native header.
		signIn("student").setStyle("6");
		home = Robolectric.buildActivity(MasterStyle_H_Activity.class).setup().get();
		assertNull(home.findViewById(R.id.fragment_rl_1x1_1));
		// refreshHandler is static, so the test posts to it directly; the message runs only when
		// the main looper is idled.
		HomeFragmentStyle_H.refreshHandler.sendEmptyMessage(0);
		shadowOf(home.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.lv_home).isShown());
	}
}
