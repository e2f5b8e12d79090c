/*
 * Builds a tiled header with four 1x1 icon-and-title tiles, two 2x1 image tiles and one 2x2 tile.
 * The 2x2 tile shows a web page when online and falls back to text otherwise. findViews inflates
 * the layout, wires the clicks and picks the 2x2 display mode from a network check. initDataSet
 * then queries the plugins of each size for the current role and stores each plugin as its tile's
 * tag. onClick reads the tag back and passes it to the launch logic, and createRefreshThread runs
 * a background loop that asks uiHandler to reload the web tile every 30 seconds while online.
 */
package cn.net.melrevik.portal.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.LoginActivity;
import cn.net.melrevik.portal.mobile.activity.PluginDetailsActivity;
import cn.net.melrevik.portal.mobile.activity.PublicWebActivity;
import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.SqliteHelper;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.Util;

import java.util.List;

public class NativePluginsViewCreatorTypeTwo extends NativePluginsViewCreator implements View.OnClickListener {

	/**
	 * The 2x2 web tile; its tag holds the 2x2 plugin, which both onClick and uiHandler read.
	 */
	private WebView fragment_header_wv_2x2_1;
	private View headerView;

	/**
	 * These text views also hold data: initDataSet sets each one's tag to its plugin, and onClick
	 * reads the tag back through the matching container id.
	 */
	private TextView fragment_header_tv_1x1_1, fragment_header_tv_1x1_2, fragment_header_tv_1x1_3,
			fragment_header_tv_1x1_4, fragment_header_tv_2x1_1, fragment_header_tv_2x1_2, fragment_header_tv_2x2_1;

	private Context context;

	private YLApplication application;
	private SqliteHelper sqliteHelper;

	private String customUserRole;

	private LayoutInflater inflater;

	/**
	 * Shared decode settings, rebuilt by every initDataSet and used by each bitmap decode in
	 * initViewData.
	 */
	private BitmapFactory.Options options;

	/**
	 * Written by stopRefreshThread on the UI thread and read by the refresh thread, so it is
	 * volatile; once false it is never set back to true.
	 */
	private volatile boolean isViewActive = true;

	public NativePluginsViewCreatorTypeTwo(Context context, SqliteHelper sqliteHelper, YLApplication application) {
		this.context = context;
		this.sqliteHelper = sqliteHelper;
		this.application = application;
		inflater = LayoutInflater.from(context);
		isViewActive = true;
	}

	@Override
	public View createHeaderView(int res) {
		findViews(res);
		initDataSet();
		return headerView;
	}

	@Override
	public void notifyViewDataSet() {
		initDataSet();
	}

	@SuppressWarnings("deprecation")
	private void findViews(int res) {
		// Inflated without a parent, so the view is returned unattached.
		headerView = inflater.inflate(res, null);
		fragment_header_wv_2x2_1 = (WebView) headerView.findViewById(R.id.fragment_header_wv_2x2_1);
		fragment_header_tv_1x1_1 = (TextView) headerView.findViewById(R.id.fragment_header_tv_1x1_1);
		fragment_header_tv_1x1_2 = (TextView) headerView.findViewById(R.id.fragment_header_tv_1x1_2);
		fragment_header_tv_1x1_3 = (TextView) headerView.findViewById(R.id.fragment_header_tv_1x1_3);
		fragment_header_tv_1x1_4 = (TextView) headerView.findViewById(R.id.fragment_header_tv_1x1_4);
		fragment_header_tv_2x1_1 = (TextView) headerView.findViewById(R.id.fragment_header_tv_2x1_1);
		fragment_header_tv_2x1_2 = (TextView) headerView.findViewById(R.id.fragment_header_tv_2x1_2);
		fragment_header_tv_2x2_1 = (TextView) headerView.findViewById(R.id.fragment_header_tv_2x2_1);

		// Clicks are taken on the container layouts, not on the text views; onClick maps each
		// container id to the text view whose tag carries the plugin.
		headerView.findViewById(R.id.fragment_rl_1x1_1).setOnClickListener(this);
		headerView.findViewById(R.id.fragment_rl_1x1_2).setOnClickListener(this);
		headerView.findViewById(R.id.fragment_rl_1x1_3).setOnClickListener(this);
		headerView.findViewById(R.id.fragment_rl_1x1_4).setOnClickListener(this);
		headerView.findViewById(R.id.fragment_rl_2x1_1).setOnClickListener(this);
		headerView.findViewById(R.id.fragment_rl_2x1_2).setOnClickListener(this);
		// The 2x2 tile's click target is a separate view; its plugin is read from the web view's
		// tag.
		headerView.findViewById(R.id.fragment_header_v_2x2_1).setOnClickListener(this);

		fragment_header_wv_2x2_1.setOverScrollMode(View.OVER_SCROLL_NEVER);
		fragment_header_wv_2x2_1.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = fragment_header_wv_2x2_1.getSettings();
		// Pages loaded in the tile can run scripts and use DOM storage.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		fragment_header_wv_2x2_1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX errorCode: ", errorCode + "");
				displayException();
			}
		});

		// The starting mode comes from one network check made at inflation. The cast requires the
		// context to be a BaseActivity.
		if (((BaseActivity) context).checkNetWork()) {
			displayNormal();
		} else {
			displayException();
		}
	}

	/**
	 * Only one of the 2x2 text fallback and the web tile is visible at a time; displayException
	 * does the reverse.
	 */
	private void displayNormal() {
		fragment_header_tv_2x2_1.setVisibility(View.GONE);
		fragment_header_wv_2x2_1.setVisibility(View.VISIBLE);
	}

	private void displayException() {
		fragment_header_tv_2x2_1.setVisibility(View.VISIBLE);
		fragment_header_wv_2x2_1.setVisibility(View.GONE);
	}

	private void initDataSet() {
		customUserRole = Constants.getCustomUserRole(application);
		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels. For
		// example, a 128x128 icon decodes as 64x64 and is then drawn at the bounds set below.
		options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		List<Plugin> plugins_1x1 = sqliteHelper.getNativePlugins1X1(customUserRole);
		// Only the first four 1x1 plugins get a slot, and extras are ignored. With fewer than
		// four, the remaining slots are left empty: every slot is cleared first.
		for (TextView slot : new TextView[] { fragment_header_tv_1x1_1, fragment_header_tv_1x1_2,
				fragment_header_tv_1x1_3, fragment_header_tv_1x1_4, fragment_header_tv_2x1_1, fragment_header_tv_2x1_2 }) {
			slot.setTag(null);
			slot.setText("");
		}
		for (int i = 0; i < plugins_1x1.size(); i++) {
			switch (i) {
			case 0:
				initViewData(fragment_header_tv_1x1_1, plugins_1x1.get(0));
				break;
			case 1:
				initViewData(fragment_header_tv_1x1_2, plugins_1x1.get(1));
				break;
			case 2:
				initViewData(fragment_header_tv_1x1_3, plugins_1x1.get(2));
				break;
			case 3:
				initViewData(fragment_header_tv_1x1_4, plugins_1x1.get(3));
				break;
			default:
				break;
			}
		}

		// Only the first two 2x1 plugins get a slot; any extras are ignored.
		List<Plugin> plugins_2x1 = sqliteHelper.getNativePlugins2X1(customUserRole);
		for (int i = 0; i < plugins_2x1.size(); i++) {
			switch (i) {
			case 0:
				initViewData(fragment_header_tv_2x1_1, plugins_2x1.get(0));
				break;
			case 1:
				initViewData(fragment_header_tv_2x1_2, plugins_2x1.get(1));
				break;
			default:
				break;
			}
		}

		List<Plugin> plugins_2x2 = sqliteHelper.getNativePlugins2X2(customUserRole);
		// Both 2x2 views get the first 2x2 plugin; with none, neither view is changed.
		if (plugins_2x2.size() > 0) {
			initViewData(fragment_header_wv_2x2_1, plugins_2x2.get(0));
			// For a plugin of size "2_2", the WebView cast in initViewData throws for this text
			// view, so the catch branch fills it with the icon and title instead.
			initViewData(fragment_header_tv_2x2_1, plugins_2x2.get(0));
		}
	}

	/**
	 * The layout is chosen by the plugin's size string, not by the view passed in, and the view is
	 * cast to match. A size other than "1_1", "2_1" or "2_2" only sets the tag. Icons are read
	 * from JS_UNZIP_PATH + id + "/images/" + id + "_1.png".
	 */
	private void initViewData(View headerItemView, Plugin plugin) {
		headerItemView.setTag(plugin);
		String pluginSize = plugin.getSize();
		if (pluginSize.equals("1_1")) {
			String pluginId = plugin.getPluginId();
			String imgPath = Constants.JS_UNZIP_PATH + pluginId + "/images/" + pluginId + "_1.png";
			Drawable tv_drawable;
			if (Util.isPathFileExists(imgPath)) {
				Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
				tv_drawable = new BitmapDrawable(null, bm);
			} else {
				// With no icon file, a plain colour drawable takes its place, so the title keeps a
				// top drawable of the same size.
				tv_drawable = context.getResources().getDrawable(R.color.rgb_255_255_255);
			}
			// Bounds must be set because setCompoundDrawables draws with the drawable's existing
			// bounds. getDimension converts the 32dip value to pixels.
			int iconWidth = (int) context.getResources().getDimension(R.dimen.dimen_dip_thirty_two);
			tv_drawable.setBounds(0, 0, iconWidth, iconWidth);
			((TextView) headerItemView).setCompoundDrawables(null, tv_drawable, null, null);
			((TextView) headerItemView).setText(plugin.getTitle());
		} else if (pluginSize.equals("2_1")) {
			String pluginId = plugin.getPluginId();
			String imgPath = Constants.JS_UNZIP_PATH + pluginId + "/images/" + pluginId + "_1.png";
			Drawable drawable;
			if (Util.isPathFileExists(imgPath)) {
				Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
				drawable = new BitmapDrawable(null, bm);
				// A 2x1 tile shows its image as the whole background and gets no text.
				headerItemView.setBackgroundDrawable(drawable);
			} else {
				headerItemView.setBackgroundResource(R.drawable.selector_sample_check);
			}
		} else if (pluginSize.equals("2_2")) {
			// If the view is not a WebView, the cast throws and the catch fills it as a text tile
			// with a 36dip icon and the plugin title.
			try {
				((WebView) headerItemView).loadUrl(plugin.getData());
			} catch (Exception e) {
				String pluginId = plugin.getPluginId();
				String imgPath = Constants.JS_UNZIP_PATH + pluginId + "/images/" + pluginId + "_1.png";
				Drawable tv_drawable;
				if (Util.isPathFileExists(imgPath)) {
					Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
					tv_drawable = new BitmapDrawable(null, bm);
				} else {
					tv_drawable = context.getResources().getDrawable(R.color.rgb_255_255_255);
				}
				int iconWidth = (int) context.getResources().getDimension(R.dimen.dimen_dip_thirty_six);
				tv_drawable.setBounds(0, 0, iconWidth, iconWidth);
				((TextView) headerItemView).setCompoundDrawables(null, tv_drawable, null, null);
				((TextView) headerItemView).setText(plugin.getTitle());
			}
		}
	}

	@Override
	public void onClick(View v) {
		Plugin plugin = null;
		// Ids not listed here leave plugin null. An empty slot also has a null tag after
		// initDataSet clears it, so tapping it does nothing.
		switch (v.getId()) {
		case R.id.fragment_rl_1x1_1:
			plugin = (Plugin) fragment_header_tv_1x1_1.getTag();
			break;
		case R.id.fragment_rl_1x1_2:
			plugin = (Plugin) fragment_header_tv_1x1_2.getTag();
			break;
		case R.id.fragment_rl_2x1_1:
			plugin = (Plugin) fragment_header_tv_2x1_1.getTag();
			break;
		case R.id.fragment_rl_2x1_2:
			plugin = (Plugin) fragment_header_tv_2x1_2.getTag();
			break;
		case R.id.fragment_rl_1x1_3:
			plugin = (Plugin) fragment_header_tv_1x1_3.getTag();
			break;
		case R.id.fragment_rl_1x1_4:
			plugin = (Plugin) fragment_header_tv_1x1_4.getTag();
			break;
		case R.id.fragment_header_v_2x2_1:
			plugin = (Plugin) fragment_header_wv_2x2_1.getTag();
			break;
		default:
			break;
		}
		if (plugin != null) {
			doGridItemClick(plugin);
		}
	}

	private void doGridItemClick(Plugin plugin) {
		// A private plugin ("1") with no signed-in user opens the login screen instead of the
		// plugin.
		if (plugin.getIsPrivate().equals("1") && application.getCurrentUser() == null) {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
		} else {
			String pluginId = plugin.getPluginId();
			String enterPath = Constants.getPluginEnterPath(pluginId);
			// The plugin launches only when its entry file exists; type "3" opens the public web
			// screen and any other type opens the details screen. Otherwise a toast appears, which
			// needs the context to be a BaseActivity.
			if (Util.isPathFileExists(enterPath)) {
				Intent intent = null;
				if (plugin.getType().equals("3")) {
					intent = new Intent(context, PublicWebActivity.class);
				} else {
					intent = new Intent(context, PluginDetailsActivity.class);
				}
				intent.putExtra("pluginId", pluginId);
				context.startActivity(intent);
			} else {
				((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.plugin_unusable),
						context.getResources().getColor(R.color.color_toast_text));
			}
		}
	}

	@Override
	public void createRefreshThread() {
		// Each call starts a new, separate thread that shares the same isViewActive flag.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is checked only before each sleep, so after stopRefreshThread the
				// thread can run up to 30 more seconds and post one more reload if online.
				while (isViewActive) {
					Log.d("##########################", "7777777777777777777");
					try {
						// An interrupt only prints the stack trace, and the loop goes on while the
						// flag is true.
						Thread.sleep(30 * 1000);
						if (((BaseActivity) context).checkNetWork()) {
							// The thread does not touch views itself. It sends message 0 to
							// uiHandler, whose no-argument constructor bound it to the looper of
							// the thread that built this object.
							uiHandler.sendEmptyMessage(0);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	// Reloads the 2x2 web tile on the UI thread
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Returns early if the tile views have not been found yet.
			if (fragment_header_wv_2x2_1 == null || fragment_header_tv_2x2_1 == null) {
				return;
			}
			Plugin plugin = (Plugin) fragment_header_wv_2x2_1.getTag();
			// A refresh makes the web tile visible again even after an error switched to the text
			// fallback, then reloads the tagged plugin's URL.
			fragment_header_tv_2x2_1.setVisibility(View.GONE);
			fragment_header_wv_2x2_1.setVisibility(View.VISIBLE);
			if (plugin != null) {
				fragment_header_wv_2x2_1.loadUrl(plugin.getData());
			}
		}
	};

	@Override
	public void stopRefreshThread() {
		// Only clears the flag; the thread is not interrupted, so its current sleep runs to the
		// end.
		isViewActive = false;
	}

}
