package cn.net.melrevik.portal.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric (mvn -q test -Dtest=AppStart). It starts the
 * server stand-in, launches the manifest's MAIN/LAUNCHER activity, lets the splash hand over to the
 * home screen, starts that screen, and writes a PNG of each screen to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends PortalTestBase {

	@Test
	public void start() throws Exception {
		provideMessageService();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The screen is started from the launcher intent, so it is whichever activity the manifest
		// marks as MAIN/LAUNCHER.
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// The loop stops at the first screen that starts no other. That screen never finishes, so
		// idleUntil waits out all 500 of its steps before it is saved.
		while (screen != null) {
			Activity shown = screen;
			idleUntil(() -> shown.isFinishing());
			save(shown);
			Intent next = shadowOf(shown).getNextStartedActivity();
			screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void save(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		// The decor view must already be laid out, since createBitmap rejects a width or height of
		// 0. NATIVE graphics mode lets the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getClass().getName());
	}
}
