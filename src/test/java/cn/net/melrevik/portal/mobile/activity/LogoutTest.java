/*
 * Signs in a student, opens the H home and its settings tab, then confirms the logout dialog
 * reached from the avatar. Afterwards neither the application nor the database holds a user. The
 * settings and home labels show the guest texts, and the messages tab starts the login screen
 * again.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends PortalTestBase {

	@Test
	public void theLogoutDialogClearsTheUserAndEveryTabShowsTheGuest() throws Exception {
		signIn("student");
		MasterStyle_H_Activity home = Robolectric.buildActivity(MasterStyle_H_Activity.class).setup().get();
		TextView homeUser = home.findViewById(R.id.tv_user);
		LinearLayout tabs = home.findViewById(R.id.rl_bottom);
		// The settings tab is opened and the looper idled first, because tv_username is only found
		// once that tab is shown.
		tabs.getChildAt(3).performClick();
		shadowOf(home.getMainLooper()).idle();
		TextView settingsUser = home.findViewById(R.id.tv_username);
		assertEquals("张三", homeUser.getText().toString());
		assertEquals("张三", settingsUser.getText().toString());

		home.findViewById(R.id.iv_user_avatar).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// dialog_update is the dialog button this test presses to confirm the logout.
		dialog.findViewById(R.id.dialog_update).performClick();
		// The user is cleared and the labels refreshed once the main looper runs.
		shadowOf(home.getMainLooper()).idle();

		assertNull(app.getCurrentUser());
		assertNull(new SqliteHelper(app).getUser());
		assertEquals(home.getString(R.string.visitor), settingsUser.getText().toString());
		assertEquals(home.getString(R.string.login), homeUser.getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
