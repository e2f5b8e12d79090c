/*
 * Drives the personal settings list, where row 1 holds the theme choices and row 3 the skin entry.
 * Picking the theme already in use only shows a toast. Picking the third theme stores home style 2
 * and, after a delay, restarts into the V home. The skin test writes a 40x30 red PNG and returns
 * it as a picked image. It then selects and deletes the skin, checking the row count, the file,
 * the window background and the saved skin index. Native graphics mode gives real bitmap decoding,
 * so width and pixel colour can be read.
 */
package cn.net.melrevik.portal.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.net.melrevik.portal.mobile.PortalTestBase;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerSettingTest extends PortalTestBase {

	private PerSettingActivity settings;
	private ListView list;

	private void open() {
		settings = Robolectric.buildActivity(PerSettingActivity.class).setup().get();
		list = settings.findViewById(R.id.lv_per_setting);
	}

	private View row(int position) {
		// Idles first so that the list has laid out its children. Subtracting the first visible
		// position turns an adapter position into a child index: with first visible 0, position 3
		// is child 3.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void pickingAnotherStyleReopensTheHomeInThatStyle() {
		open();
		row(1).findViewById(R.id.iv_theme_one).performClick();
		assertEquals(app.getString(R.string.theme_current_used), toastText());
		// The theme in use starts nothing.
		assertNull(shadowOf(settings).getNextStartedActivity());

		row(1).findViewById(R.id.iv_theme_three).performClick();
		// The restart is posted with a delay; moving the clock forward two seconds runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, SharedPreferencesUtil.getHomeStyle(app));
		assertEquals(MasterStyle_V_Activity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void addsSelectsAndDeletesASkinFromAnImage() throws Exception {
		File png = new File(app.getCacheDir(), "picked.png");
		Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		open();
		// With no skins yet, row 3 is the add entry. Clicking it starts a picker for a result, and
		// that result is answered with the PNG's file URI.
		list.performItemClick(row(3), 3, 0);
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(5, list.getAdapter().getCount());
		// The new skin's direction holds the path of its stored image file, which must exist.
		File skin = new File(new SqliteHelper(app).getSkins().get(0).getDirection());
		assertTrue(skin.exists());

		// After the add the new skin sits at position 3, so the same click now selects it as the
		// window background.
		list.performItemClick(row(3), 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		BitmapDrawable background = (BitmapDrawable) settings.getWindow().getDecorView().getBackground();
		assertEquals(40, background.getBitmap().getWidth());
		assertEquals(Color.RED, background.getBitmap().getPixel(5, 5));
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.iv_check_one).getVisibility());

		// A long click asks to delete the skin. Confirming removes its row and file, resets the
		// saved skin index to 0 and drops the bitmap background.
		assertTrue(row(3).performLongClick());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ensure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertFalse(skin.exists());
		assertEquals(0, SharedPreferencesUtil.getAppSkin(app));
		assertFalse(settings.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
	}
}
