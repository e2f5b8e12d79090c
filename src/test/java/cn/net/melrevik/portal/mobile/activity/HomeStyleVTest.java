/*
 * Checks the V-style home while a guest becomes a signed-in student. The grid grows from 4 apps to
 * 5 and the unread badge shows 3 over the messages tab. The contacts tab first asks for login and
 * then opens the H home on tab 2. The messages tab passes the count to the H home, and the result
 * that home sends back hides the badge. provideMessageService is called before the home is built.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.widget.FragmentIndicator_V;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeStyleVTest extends PortalTestBase {

	@Test
	public void gridTabsAndUnreadBadgeFollowTheUser() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(splash::isFinishing);
		// Removes the splash's own start from the shared queue of started activities.
		shadowOf(splash).getNextStartedActivity();
		provideMessageService();
		MasterStyle_V_Activity home = Robolectric.buildActivity(MasterStyle_V_Activity.class).setup().get();
		GridView grid = home.findViewById(R.id.gv_home_app);
		TextView badge = home.findViewById(R.id.tv_message_notice);
		FragmentIndicator_V tabs = home.findViewById(R.id.fragmentIndicator);
		assertEquals(4, grid.getAdapter().getCount());

		// a guest taps contacts: login first, then the H home opens on contacts
		tabs.getChildAt(2).performClick();
		// The login intent is kept so that its result can be delivered later with receiveResult,
		// which matches the result by this intent.
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn("student");
		app.sendBroadcast(new Intent("user_or_system_operation_response").putExtra("user_or_system_operation_response", 1));
		idleUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("3", badge.getText().toString());
		// the badge sits over the messages tab
		View messageTab = tabs.getChildAt(1);
		// Compares the laid-out bounds: the badge lies strictly inside the left and right edges of
		// tab 1.
		assertTrue(badge.getLeft() > messageTab.getLeft() && badge.getRight() < messageTab.getRight());
		assertEquals(5, grid.getAdapter().getCount());
		// A RESULT_OK from the login makes the V home open the H home with selectNum 2, the index
		// of the contacts tab.
		shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
		Intent contacts = shadowOf(home).getNextStartedActivity();
		assertEquals(MasterStyle_H_Activity.class.getName(), contacts.getComponent().getClassName());
		assertEquals(2, contacts.getIntExtra("selectNum", -1));

		// messages: the H home reports the badge as seen and the V home hides it
		tabs.getChildAt(1).performClick();
		Intent messages = shadowOf(home).getNextStartedActivity();
		assertEquals("3", messages.getStringExtra("message_notice_num_flag"));
		// The H home is built from the same intent the V home sent. The result intent it sets is
		// handed back to the V home, and that hides the badge.
		MasterStyle_H_Activity h = Robolectric.buildActivity(MasterStyle_H_Activity.class, messages).setup().get();
		shadowOf(home).receiveResult(messages, Activity.RESULT_OK, shadowOf(h).getResultIntent());
		assertFalse(badge.isShown());

		// Position 1 of the student's five-app grid is the grades plugin, which opens in plugin
		// details.
		grid.performItemClick(null, 1, 0);
		Intent grades = shadowOf(home).getNextStartedActivity();
		assertEquals(PluginDetailsActivity.class.getName(), grades.getComponent().getClassName());
		assertEquals("grades", grades.getStringExtra("pluginId"));
	}
}
