/*
 * Covers the file helpers in Util and ZIP under the app's folders: listing a folder's direct
 * entries, deleting a folder tree, copying an asset byte for byte, and unpacking archives with
 * nested folders.
 */
package cn.net.melrevik.portal.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.dao.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilTest extends PortalTestBase {

	@Test
	public void deletesAFolderTreeAndTakesAMissingFolderAsEmpty() throws Exception {
		File root = new File(Constants.APP_ROOT_PATH, "tree");
		new File(root, "a/b").mkdirs();
		new File(root, "c").mkdirs();
		Files.write(new File(root, "a/b/x.txt").toPath(), "x".getBytes());
		Files.write(new File(root, "y.txt").toPath(), "y".getBytes());
		// Only direct entries are listed, files and folders alike; the nested a/b/x.txt does not
		// appear.
		assertEquals(Arrays.asList("a", "c", "y.txt"),
				Util.getDirectoryFileNameList(root.getPath()).stream().sorted().toList());
		Util.deleteFile(root);
		assertFalse(root.exists());
		// Deleting a folder that is already gone must not throw.
		Util.deleteFile(root);
		assertTrue(Util.getDirectoryFileNameList(root.getPath()).isEmpty());
	}

	@Test
	public void copiesAnAssetAndUnzipsWithTheInnerFolders() throws Exception {
		Util.copy(app, "news.zip", Constants.JS_DOWNLOAD_PATH);
		try (InputStream asset = app.getAssets().open("news.zip")) {
			assertArrayEquals(asset.readAllBytes(),
					Files.readAllBytes(new File(Constants.JS_DOWNLOAD_PATH + "news.zip").toPath()));
		}
		ZIP.UnZipFolder(Constants.JS_DOWNLOAD_PATH + "news.zip", Constants.JS_UNZIP_PATH);
		assertTrue(new File(Constants.getPluginEnterPath("news")).isFile());
		assertTrue(new File(Constants.JS_UNZIP_PATH + "news/images/news_3.png").isFile());

		// This archive is built by hand with one file entry and no folder entries, so unpacking
		// must create bus/js itself.
		File bare = new File(Constants.APP_ROOT_PATH, "bare.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bare))) {
			out.putNextEntry(new ZipEntry("bus/js/app.js"));
			out.write("go()".getBytes());
		}
		ZIP.UnZipFolder(bare.getPath(), Constants.JS_UNZIP_PATH);
		assertEquals("go()", new String(Files.readAllBytes(new File(Constants.JS_UNZIP_PATH + "bus/js/app.js").toPath())));
	}
}
