/*
 * Opens the settings tab and taps its six grid cells: app management, personal settings, a version
 * check that offers an update and queues the installer download, clearing the page and photo
 * caches, and the about and help pages. A second test points the server at a closed port to check
 * that an unanswered version check just reports being up to date.
 */
package cn.net.melrevik.portal.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_H_Activity;
import cn.net.melrevik.portal.mobile.activity.PerSettingActivity;
import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.view.AppUpdateDialog;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class SettingsTest extends PortalTestBase {

	/**
	 * Android lets an app that targets API 22 (legacy storage) download into a folder of its own
	 * naming; Robolectric's request refuses every folder but the standard ones on SDK 29 and up.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * The request being shadowed, returned so that calls chain as they do on the real method.
		 */
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = Environment.getExternalStoragePublicDirectory(dirType);
			dir.mkdirs();
			// Creates the folder and sets the destination directly, skipping the shadow's check on
			// the folder type, so the dialog's download can be queued.
			setDestinationFromBase(dir, subPath);
			return request;
		}
	}

	private MasterStyle_H_Activity home;
	private GridView cells;

	private void host() {
		Intent intent = new Intent(app, MasterStyle_H_Activity.class).putExtra("selectNum", 3);
		home = Robolectric.buildActivity(MasterStyle_H_Activity.class, intent).setup().get();
		cells = home.findViewById(R.id.gv_settings);
	}

	private Intent click(int cell) {
		// Clicks through the GridView so its item listener runs; for a cell that starts no
		// activity the returned intent is null.
		cells.performItemClick(cells.getChildAt(cell), cell, 0);
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	@Config(shadows = LegacyStorageRequest.class)
	public void theSixCellsOpenWhatTheySay() throws Exception {
		host();
		assertEquals(6, cells.getAdapter().getCount());

		assertEquals(AppManageActivity.class.getName(), click(0).getComponent().getClassName());
		assertEquals(PerSettingActivity.class.getName(), click(1).getComponent().getClassName());

		click(2);
		// The dialog appears only once the version reply arrives, so the test waits for it.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		assertEquals(app.getString(R.string.available_update),
				((TextView) update.findViewById(R.id.dialog_title)).getText().toString());
		update.findViewById(R.id.dialog_update).performClick();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		// The installer URL is the dialog's APK_URL plus portal_2.0.apk, and the download is saved
		// under that same file name.
		assertEquals(Uri.parse(AppUpdateDialog.APK_URL + "portal_2.0.apk"), shadowOf(downloads.getRequest(0)).getUri());
		assertEquals("portal_2.0.apk", shadowOf(downloads.getRequest(0)).getDestination().getLastPathSegment());

		File cached = new File(Constants.CACHE_PATH + "page.html");
		File photo = new File(Constants.CACHE_PHOTO_PATH + "photo.png");
		cached.getParentFile().mkdirs();
		photo.getParentFile().mkdirs();
		// Puts one file in each cache folder so that their deletion can be seen.
		assertTrue(cached.createNewFile() && photo.createNewFile());
		click(3);
		assertFalse(cached.exists());
		assertFalse(photo.exists());
		assertEquals(app.getString(R.string.cache_clear_success), toastText());

		Intent about = click(4);
		assertEquals(PublicWebActivity.class.getName(), about.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "about", about.getStringExtra("html"));
		assertEquals(server.getBaseUrl() + "help", click(5).getStringExtra("html"));
	}

	@Test
	public void aVersionCheckTheServerCannotAnswerSaysUpToDate() throws Exception {
		host();
		// Opening and then closing a socket on port 0 gives a free local port that nothing is
		// listening on, so the version request gets no answer.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("portal.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
		try {
			click(2);
			idleUntil(() -> toastText() != null);
		} finally {
			// Restored in finally so that a failed wait does not leave the dead address set for
			// later tests in the same JVM.
			System.setProperty("portal.server", server.getBaseUrl());
		}
		assertEquals("已是最新版本！", toastText());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
