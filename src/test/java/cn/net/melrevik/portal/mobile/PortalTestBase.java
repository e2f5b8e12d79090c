package cn.net.melrevik.portal.mobile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.melrevik.portal.mobile.activity.AppManageActivity;
import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_V_Activity;
import cn.net.melrevik.portal.mobile.activity.SearchActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.MessageNoticeService;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.dao.XUtilsHttp;
import cn.net.melrevik.portal.mobile.download.DownloadService;
import cn.net.melrevik.portal.mobile.entity.User;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.parser.UserInformationParser;
import cn.net.melrevik.portal.mobile.util.MHActivityManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portalserver.PortalServer;

/** Starts the server stand-in once, points both settings at it and resets the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

	/**
	 * The field is static, so one server serves every test in the JVM.
	 */
	protected static PortalServer server;

	protected YLApplication app;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = PortalServer.start();
		}
		// Both settings are set again before every test, because some tests point portal.server at
		// a "gone/" path.
		System.setProperty("portal.server", server.getBaseUrl());
		System.setProperty("portal.web", server.getBaseUrl());
		app = (YLApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void resetSingletons() throws Exception {
		setStatic(XUtilsHttp.class, "instance", null);
		setStatic(MHActivityManager.class, "instance", null);
		setStatic(DownloadService.class, "downloadManager", null);
		setStatic(BaseActivity.class, "toast", null);
		HomeFragmentStyle_H.refreshHandler = null;
		MasterStyle_V_Activity.refreshHandler = null;
		AppManageActivity.refreshHandler = null;
		SearchActivity.refreshHandler = null;
		ImageLoader.getInstance().destroy();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs the main looper on, 20 ms of its clock a step, until done holds, as replies from the
	 * server arrive on other threads.
	 */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 500 steps, which is 10 s of looper clock and about 10 s of real
		// time. The sleep gives background threads time to post their replies. A timeout does not
		// fail here; callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// A final idle runs whatever was posted during the last step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, without running the main looper (so the download's reply waits too), until a download
	 * has saved file, and deletes it: the app then finds its package gone.
	 */
	protected static void deleteOnceSaved(File file) throws InterruptedException {
		// This waits up to about 10 s. The assertion fails if the file never appears.
		for (int i = 0; i < 500 && !file.exists(); i++) {
			Thread.sleep(20);
		}
		assertTrue(file.getPath(), file.delete());
	}

	/**
	 * A page of web asks for the location; checks that nothing is given before the user answers,
	 * taps button of the dialog and returns what the page was given.
	 */
	protected static Boolean answerLocationRequest(WebView web, int button) {
		// The array stays null until the page's callback runs, which is what the assertNull
		// checks.
		Boolean[] allowed = new Boolean[1];
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org",
				(origin, allow, retain) -> allowed[0] = allow);
		assertNull(allowed[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return allowed[0];
	}

	/** The text of BaseActivity's latest toast. */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// This is null when no toast has been shown. Otherwise the text is read from the toast's
		// own view, not from its message.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString();
	}

	/** Hands MessageNoticeService's binder to bindService, which the host does on a device. */
	protected void provideMessageService() {
		MessageNoticeService service = Robolectric.buildService(MessageNoticeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageNoticeService.class), service.onBind(null));
	}

	/** Logs in at the server as LoginActivity does and stores the user as the app keeps it. */
	protected User signIn(String account) throws Exception {
		// The form is not URL-encoded, so account must contain only form-safe characters. The
		// password is fixed for every account.
		String reply = post("login", "username=" + account + "&password=123456");
		User user = UserInformationParser.parser(reply);
		user.setAccount(account);
		user.setPassword("123456");
		new SqliteHelper(app).insertUser(user);
		app.setUser(user);
		return user;
	}

	/** A form POST to the server stand-in, for preparing a test's state. */
	protected static String post(String path, String form) throws Exception {
		// The path is appended directly, so the base URL must end with "/".
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			// "\\A" never matches past the start, so the whole body is read as one token. An empty
			// body gives "".
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}
}
