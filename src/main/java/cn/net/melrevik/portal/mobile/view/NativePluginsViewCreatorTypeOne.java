/*
 * Builds a header grid of plugin tiles from a layout resource. The grid has six small text tiles,
 * one wide tile, and a large tile shown by a WebView with a text-view fallback. Plugin lists for
 * the current user role are read from SqliteHelper and placed into tiles in list order. Each
 * tile's text or web view holds its Plugin as a tag; click handling reads the tag back to open the
 * plugin or ask for login. createHeaderView must run before notifyViewDataSet or the refresh
 * thread, since it inflates the views they use. While active, a background thread reloads the
 * large tile's URL every 30 seconds.
 */
package cn.net.melrevik.portal.mobile.view;

import android.annotation.SuppressLint;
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

public class NativePluginsViewCreatorTypeOne extends NativePluginsViewCreator implements View.OnClickListener {

	/**
	 * Root of the inflated header, returned by createHeaderView.
	 */
	private View headerView;
	private LayoutInflater inflater;
	private BitmapFactory.Options options;
	/**
	 * 是否需要刷新实时数据(当该页面被隐藏时设为false)
	 */
	private volatile boolean isViewActive = true;
	/**
	 * Large-tile WebView; fragment_header_tv_2x2_1 replaces it when the network is down or a page
	 * load fails.
	 */
	private WebView fragment_header_wv_2x2_1;
	private TextView fragment_header_tv_2x2_1;
	private TextView fragment_header_tv_1x1_1;
	private TextView fragment_header_tv_1x1_2;
	private TextView fragment_header_tv_2x1_1;
	private TextView fragment_header_tv_1x1_3;
	private TextView fragment_header_tv_1x1_4;
	private TextView fragment_header_tv_1x1_5;
	private TextView fragment_header_tv_1x1_6;

	private Context context;
	private SqliteHelper sqliteHelper;
	private YLApplication application;
	/**
	 * Read again on every initDataSet, so a role change takes effect on the next refresh.
	 */
	private String customUserRole;

	/**
	 * The context is later cast to BaseActivity for network checks and toasts, so it has to be
	 * one.
	 */
	public NativePluginsViewCreatorTypeOne(Context context,
			SqliteHelper sqliteHelper, YLApplication application) {
		this.context = context;
		this.sqliteHelper = sqliteHelper;
		this.application = application;
		inflater = LayoutInflater.from(context);
		isViewActive = true;
	}

	@Override
	public View createHeaderView(int viewRes) {
		// findViews must come first because initDataSet writes into the view fields it assigns.
		findViews(viewRes);
		initDataSet();
		return headerView;
	}

	/**
	 * Refills the existing views without re-inflating them, which also reloads the large tile's
	 * URL.
	 */
	@Override
	public void notifyViewDataSet() {
		initDataSet();
	}

	/**
	 * Assigns the view fields and sets up the WebView. It then chooses WebView or fallback text by
	 * checking the network once, at inflate time.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void findViews(int viewRes) {
		headerView = inflater.inflate(viewRes, null);
		// 及时显示页面
		fragment_header_wv_2x2_1 = (WebView) headerView
				.findViewById(R.id.fragment_header_wv_2x2_1);

		fragment_header_tv_1x1_1 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_1x1_1);
		fragment_header_tv_1x1_2 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_1x1_2);
		fragment_header_tv_1x1_3 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_1x1_3);
		fragment_header_tv_1x1_4 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_1x1_4);
		fragment_header_tv_1x1_5 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_1x1_5);
		fragment_header_tv_1x1_6 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_1x1_6);
		fragment_header_tv_2x1_1 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_2x1_1);
		fragment_header_tv_2x2_1 = (TextView) headerView
				.findViewById(R.id.fragment_header_tv_2x2_1);

		// Clicks are taken on the container layouts, while the Plugin tags sit on the inner text
		// views; onClick maps each container id to its text view.
		headerView.findViewById(R.id.fragment_rl_1x1_1).setOnClickListener(
				this);
		headerView.findViewById(R.id.fragment_rl_1x1_2).setOnClickListener(
				this);
		headerView.findViewById(R.id.fragment_rl_1x1_3).setOnClickListener(
				this);
		headerView.findViewById(R.id.fragment_rl_1x1_4).setOnClickListener(
				this);
		headerView.findViewById(R.id.fragment_rl_1x1_5).setOnClickListener(
				this);
		headerView.findViewById(R.id.fragment_rl_1x1_6).setOnClickListener(
				this);
		headerView.findViewById(R.id.fragment_rl_2x1_1).setOnClickListener(
				this);
		// The large tile takes clicks on a separate view, and onClick reads the Plugin tag from
		// the WebView.
		headerView.findViewById(R.id.fragment_header_v_2x2_1)
				.setOnClickListener(this);

		fragment_header_wv_2x2_1.setOverScrollMode(View.OVER_SCROLL_NEVER);
		fragment_header_wv_2x2_1.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = fragment_header_wv_2x2_1.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Links open inside this same WebView. Any load error switches the tile to its text
		// fallback until the refresh handler shows the WebView again.
		fragment_header_wv_2x2_1.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX errorCode: ",
						errorCode + "");
				displayException();
			}
		});
		if (((BaseActivity) context).checkNetWork()) {
			displayNormal();
		} else {
			displayException();
		}
	}

	private void displayNormal() {
		fragment_header_tv_2x2_1.setVisibility(View.GONE);
		fragment_header_wv_2x2_1.setVisibility(View.VISIBLE);
	}

	private void displayException() {
		fragment_header_tv_2x2_1.setVisibility(View.VISIBLE);
		fragment_header_wv_2x2_1.setVisibility(View.GONE);
	}

	/**
	 * inSampleSize 2 decodes icons at half width and height; a 128x128 png becomes a 64x64 bitmap.
	 */
	private void initDataSet() {
		customUserRole = Constants.getCustomUserRole(application);
		options = new BitmapFactory.Options();
		options.inSampleSize=2;
		List<Plugin> plugins_1x1 = sqliteHelper.getNativePlugins1X1(customUserRole);

		// 先清空各格，应用变少时空出的格不留旧应用
		for (TextView slot : new TextView[] { fragment_header_tv_1x1_1, fragment_header_tv_1x1_2, fragment_header_tv_1x1_3,
				fragment_header_tv_1x1_4, fragment_header_tv_1x1_5, fragment_header_tv_1x1_6, fragment_header_tv_2x1_1 }) {
			// Clearing tags also makes an emptied tile ignore clicks, since onClick then finds a
			// null plugin.
			slot.setTag(null);
			slot.setText("");
		}
		// Only the first six entries are used. With 8 plugins, tiles 1-6 are filled and the rest
		// are ignored; with 3, tiles 4-6 stay blank.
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
			case 4:
				initViewData(fragment_header_tv_1x1_5, plugins_1x1.get(4));
				break;
			case 5:
				initViewData(fragment_header_tv_1x1_6, plugins_1x1.get(5));
				break;
			}
		}

		List<Plugin> plugins_2x1 = sqliteHelper.getNativePlugins2X1(customUserRole);
		// Only the first plugin of the wide and large lists is shown.
		if (plugins_2x1.size() > 0) {
			initViewData(fragment_header_tv_2x1_1, plugins_2x1.get(0));
		}
		List<Plugin> plugins_2x2 = sqliteHelper.getNativePlugins2X2(customUserRole);
		if (plugins_2x2.size() > 0) {
			// Both views get the same plugin. The WebView's tag is used for clicks and refreshes,
			// and its URL is loaded here.
			initViewData(fragment_header_wv_2x2_1, plugins_2x2.get(0));
			// Casting this text view to WebView throws, so initViewData's catch branch gives it
			// the plugin's icon and title instead.
			initViewData(fragment_header_tv_2x2_1, plugins_2x2.get(0));
		}
	}

	/**
	 * Tags the view, then fills it by plugin.getSize(). "1_1" puts an icon above the title, "2_1"
	 * sets an image background, and "2_2" loads getData() as a URL; any other size is only tagged.
	 * The icon path is JS_UNZIP_PATH + id + "/images/" + id + "_1.png", e.g. id "abc" gives
	 * "abc/images/abc_1.png" under that root.
	 */
	private void initViewData(final View headerItemView, final Plugin plugin) {
		headerItemView.setTag(plugin);
		String pluginSize = plugin.getSize();
		if (pluginSize.equals("1_1")) {
			String pluginId = plugin.getPluginId();
			String imgPath = Constants.JS_UNZIP_PATH + pluginId + "/images/"
					+ pluginId + "_1.png";
			Drawable tv_drawable;
			if (Util.isPathFileExists(imgPath)) {
				Bitmap bm = BitmapFactory.decodeFile(imgPath,options);
				tv_drawable = new BitmapDrawable(null, bm);
			} else {
				// A plain white drawable stands in when the plugin's image file is absent.
				tv_drawable = context.getResources().getDrawable(R.color.rgb_255_255_255);
			}
			int iconWidth = (int) context.getResources().getDimension(
					R.dimen.dimen_dip_thirty_two);
			// setCompoundDrawables draws using the drawable's bounds, so a square of the
			// thirty-two dip dimension is set first.
			tv_drawable.setBounds(0, 0, iconWidth, iconWidth);
			((TextView) headerItemView).setCompoundDrawables(null, tv_drawable,
					null, null);
			((TextView) headerItemView).setText(plugin.getTitle());
		} else if (pluginSize.equals("2_1")) {
			String pluginId = plugin.getPluginId();
			String imgPath = Constants.JS_UNZIP_PATH + pluginId + "/images/"
					+ pluginId + "_1.png";
			if (Util.isPathFileExists(imgPath)) {
				Bitmap bm = BitmapFactory.decodeFile(imgPath,options);
				Drawable drawable = new BitmapDrawable(null, bm);
				headerItemView.setBackgroundDrawable(drawable);
			} else {
				// Without an image, the wide tile falls back to the shared selector background.
				headerItemView.setBackgroundResource(R.drawable.selector_sample_check);
			}
		} else if (pluginSize.equals("2_2")) {
			// Any exception from the WebView cast or load sends the view to the icon-and-title
			// branch, with a thirty-six dip icon.
			try {
				((WebView) headerItemView).loadUrl(plugin.getData());
			} catch (Exception e) {
				String pluginId = plugin.getPluginId();
				String imgPath = Constants.JS_UNZIP_PATH + pluginId + "/images/"
						+ pluginId + "_1.png";
				Drawable tv_drawable;
				if (Util.isPathFileExists(imgPath)) {
					Bitmap bm = BitmapFactory.decodeFile(imgPath,options);
					tv_drawable = new BitmapDrawable(null, bm);
				} else {
					tv_drawable = context.getResources().getDrawable(R.color.rgb_255_255_255);
				}
				int iconWidth = (int) context.getResources().getDimension(
						R.dimen.dimen_dip_thirty_six);
				tv_drawable.setBounds(0, 0, iconWidth, iconWidth);
				((TextView) headerItemView).setCompoundDrawables(null, tv_drawable,
						null, null);
				((TextView) headerItemView).setText(plugin.getTitle());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for an id not listed or a tile with no plugin, and then nothing happens.
		Plugin plugin = null;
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
		case R.id.fragment_rl_1x1_3:
			plugin = (Plugin) fragment_header_tv_1x1_3.getTag();
			break;
		case R.id.fragment_rl_1x1_4:
			plugin = (Plugin) fragment_header_tv_1x1_4.getTag();
			break;
		case R.id.fragment_header_v_2x2_1:
			plugin = (Plugin) fragment_header_wv_2x2_1.getTag();
			break;
		case R.id.fragment_rl_1x1_5:
			plugin = (Plugin) fragment_header_tv_1x1_5.getTag();
			break;
		case R.id.fragment_rl_1x1_6:
			plugin = (Plugin) fragment_header_tv_1x1_6.getTag();
			break;
		}
		if (plugin != null) {
			doGridItemClick(plugin);
		}

	}

	/**
	 * A plugin marked private ("1") opens LoginActivity when no user is logged in. Otherwise it
	 * opens only if its entry path exists; if not, a "plugin unusable" toast is shown.
	 */
	private void doGridItemClick(Plugin plugin) {
		// 如果需要登录且未登录则提示用户登陆
		if (plugin.getIsPrivate().equals("1") && application.getCurrentUser() == null) {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
		} else {
			String pluginId = plugin.getPluginId();
			if (Util.isPathFileExists(Constants.getPluginEnterPath(pluginId))) {
				Intent intent;
				// Type "3" opens PublicWebActivity and other types open PluginDetailsActivity;
				// both receive the plugin id as the "pluginId" extra.
				if (plugin.getType().equals("3")) {
					intent = new Intent(context, PublicWebActivity.class);
				} else {
					intent = new Intent(context, PluginDetailsActivity.class);
				}
				intent.putExtra("pluginId", pluginId);
				context.startActivity(intent);
			} else {
				((BaseActivity) context).showToastMsg(context.getResources().getString(R.string.plugin_unusable),context.getResources().getColor(R.color.color_toast_text));
			}
		}
	}

	/**
	 * A Handler built without a Looper argument uses the looper of the thread that creates this
	 * object, which is how the refresh thread's messages reach the views.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Guards against a message arriving before createHeaderView has assigned the views. It
			// then shows the WebView again and reloads the tagged plugin's URL.
			if(fragment_header_wv_2x2_1!=null&&fragment_header_tv_2x2_1!=null){
				Plugin plugin = (Plugin)fragment_header_wv_2x2_1.getTag();
				fragment_header_tv_2x2_1.setVisibility(View.GONE);
				fragment_header_wv_2x2_1.setVisibility(View.VISIBLE);
				if (plugin != null) {
					fragment_header_wv_2x2_1.loadUrl(plugin.getData());
				}
			}
		}
	};

	/**
	 * Each call starts a new thread. The loop sleeps 30000 ms (30 s) and posts a reload only when
	 * the network is available; an interrupt is logged and the loop goes on while the flag is
	 * true.
	 */
	@Override
	public void createRefreshThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isViewActive) {
					Log.d("##########################", "8888888888888888888888");
					try {
						// Because the flag is checked only after the sleep, stopping can take up
						// to 30 s, and one more reload may be posted.
						Thread.sleep(30000);
						if (((BaseActivity) context).checkNetWork()) {
							uiHandler.sendEmptyMessage(0);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void stopRefreshThread() {
		// The flag is volatile so the refresh thread sees the change. Only the constructor sets it
		// true, so a later createRefreshThread on this instance starts a thread that ends at once.
		isViewActive = false;
	}
}
