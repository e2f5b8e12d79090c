/*
 * Exercises the login screen by filling the account and password fields and clicking the bottom
 * bar. A successful teacher login must store the user in the application object, in the SQLite
 * user record and in shared preferences. Its last broadcast must carry 1 under
 * user_or_system_operation_response. Empty fields and a wrong password must each show their own
 * toast and leave the screen open with no current user.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends PortalTestBase {

	private LoginActivity login;

	/**
	 * Validation toasts for empty fields appear at once on the click; the server's answer comes
	 * later, which is why callers wait with idleUntil.
	 */
	private void logIn(String account, String password) {
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.rl_bottom).performClick();
	}

	@Test
	public void storesTheUserAndTellsTheScreens() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn("teacher", "123456");
		idleUntil(login::isFinishing);

		assertEquals("李老师", app.getCurrentUser().getUserName());
		assertEquals("1002", new SqliteHelper(app).getUser().getUserId());
		assertEquals("123456", new SqliteHelper(app).getUser().getPassword());
		assertEquals("1002", SharedPreferencesUtil.getUserId(app));
		assertEquals("teacher", SharedPreferencesUtil.getUserAccount(app));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, so other broadcasts sent earlier do not affect the
		// test.
		assertEquals(1, sent.get(sent.size() - 1).getIntExtra("user_or_system_operation_response", -1));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordShowTheirToasts() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn("", "123456");
		assertEquals(login.getString(R.string.account_not_null), toastText());
		logIn("student", "");
		assertEquals(login.getString(R.string.password_not_null), toastText());

		logIn("student", "wrong");
		// The failure toast appears only after the request returns, so the test waits for that
		// exact text.
		idleUntil(() -> login.getString(R.string.login_failure).equals(toastText()));
		assertEquals(login.getString(R.string.login_failure), toastText());
		// After a failure the submit bar is enabled again, so the user can retry.
		assertTrue(login.findViewById(R.id.rl_bottom).isEnabled());
		assertFalse(login.isFinishing());
		assertNull(app.getCurrentUser());
	}
}
