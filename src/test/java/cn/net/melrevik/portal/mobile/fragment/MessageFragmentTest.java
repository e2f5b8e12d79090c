/*
 * Opens the message tab and checks its web view. The message page loads with the user's token as
 * c_s_t and file-URL access turned off. Links to the portal server get the token added and other
 * links do not, and the page reloads when a login or logout broadcast arrives.
 */
package cn.net.melrevik.portal.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_H_Activity;
import cn.net.melrevik.portal.mobile.cczydx.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageFragmentTest extends PortalTestBase {

	private void broadcast(int response) {
		// The same string serves as the action and the extra key; the test sends 0 after clearing
		// the user and 1 after a new sign-in.
		app.sendBroadcast(new Intent("user_or_system_operation_response").putExtra("user_or_system_operation_response", response));
		// Idling the main looper delivers the broadcast before the asserts run.
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void loadsTheMessagePageWithTheTokenAndAgainAfterLoginOrLogout() throws Exception {
		String token = signIn("student").getToken();
		Intent intent = new Intent(app, MasterStyle_H_Activity.class).putExtra("selectNum", 1);
		MasterStyle_H_Activity home = Robolectric.buildActivity(MasterStyle_H_Activity.class, intent).setup().get();
		WebView web = home.findViewById(R.id.wv_message);
		String page = server.getBaseUrl() + "u/message";
		assertEquals(page + "?c_s_t=" + token, shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

		// a portal link carries the token, a link elsewhere does not
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getBaseUrl() + "u/userinfo?userid=1003");
		// When the link already has a query, the token is joined with &.
		assertEquals(server.getBaseUrl() + "u/userinfo?userid=1003&c_s_t=" + token, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/a");
		assertEquals("http://example.org/a", shadowOf(web).getLastLoadedUrl());

		app.setUser(null);
		broadcast(0);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		token = signIn("teacher").getToken();
		broadcast(1);
		assertEquals(page + "?c_s_t=" + token, shadowOf(web).getLastLoadedUrl());
	}
}
