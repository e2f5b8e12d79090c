/*
 * Checks that a plugin download requested to a shared temporary name ends up saved under the
 * plugin's id, with no temporary file left behind, and that the archive unpacks into the plugin's
 * folder. One plugin only downloads once a student is signed in.
 */
package cn.net.melrevik.portal.mobile.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.util.ZIP;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadRenameTest extends PortalTestBase {

	/** Downloads a plugin as the plugin screens do; the saved file, or null on failure. */
	private File download(String pluginId) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One-element arrays let the anonymous callback store results that the test reads after
		// the wait.
		File[] saved = new File[1];
		boolean[] failed = new boolean[1];
		XUtilsHttp.getInstance(activity).download(new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				saved[0] = responseInfo.result;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				failed[0] = true;
			}
		}, Constants.JS_DOWNLOAD_PATH + "plugin.zip", "", "u/download?id=" + pluginId);
		// Either callback ends the wait, so a failed download returns null straight away.
		idleUntil(() -> saved[0] != null || failed[0]);
		return saved[0];
	}

	@Test
	public void savesThePluginUnderItsIdWithTheSignedInUsersToken() throws Exception {
		assertEquals(new File(Constants.JS_DOWNLOAD_PATH + "news.zip"), download("news"));
		assertFalse(new File(Constants.JS_DOWNLOAD_PATH + "plugin.zip").exists());
		ZIP.UnZipFolder(Constants.JS_DOWNLOAD_PATH + "news.zip", Constants.JS_UNZIP_PATH);
		assertTrue(new File(Constants.getPluginEnterPath("news")).isFile());
		assertTrue(new File(Constants.JS_UNZIP_PATH + "news/images/news_1.png").isFile());

		// With nobody signed in, this plugin's download fails.
		assertNull(download("grades"));
		signIn("student");
		assertEquals(new File(Constants.JS_DOWNLOAD_PATH + "grades.zip"), download("grades"));
		assertFalse(new File(Constants.JS_DOWNLOAD_PATH + "plugin.zip").exists());
	}
}
