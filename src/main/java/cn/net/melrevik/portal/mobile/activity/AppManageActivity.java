/*
 * Lists the user's plugins in an always-expanded list, with a search header and an update-count
 * header above it. At creation it builds the adapter over the shared plugins list. If the network
 * is up, it first shows the cached plugin list, then posts to u/applist and, on success, shows and
 * caches the fresh response. doWithData refills plugins and pluginsUpdate, which holds plugins
 * whose unzipped files exist and whose stored version differs. The static refreshHandler lets
 * other screens ask for a redraw (what 0) or an update recount (what 1); returning from the update
 * or search screen also sends what 1.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.adapter.AppManageAdapter3;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.parser.PluginListParser;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.util.Util;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用管理
 * 
 */
public class AppManageActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView tv_notice;
	private TextView tv_update_info;
	private ProgressBar pb_loading;
	private ExpandableListView lv_manage_app;
	private View headerView;
	private View headerViewUpdate;
	private LayoutInflater inflater;
	private Intent intent;
	private Context context;
	private String customUserId;
	private String customUserRole;
	private View v_search;
	private AppManageAdapter3 appManageAdapter;

	private List<Plugin> plugins;
	private List<Plugin> pluginsUpdate;

	// 启动updateActivity的参数
	private final int REQUEST_UPDATE = 0;
	private final int REQUEST_SEARCH = 1;

	public static Handler refreshHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_UPDATE:
		case REQUEST_SEARCH:
			Message msg = refreshHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_manage);

		findViews();
		initDataSet();
		setHandler();
	}

	@SuppressLint("InflateParams")
	public void findViews() {
		inflater = getLayoutInflater();
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		lv_manage_app = (ExpandableListView) findViewById(R.id.lv_manage_app);
		headerView = inflater.inflate(R.layout.item_search, null);
		headerViewUpdate = inflater.inflate(R.layout.item_manage_update, null);
		tv_update_info = (TextView) headerViewUpdate
				.findViewById(R.id.tv_update_info);
		v_search = headerView.findViewById(R.id.v_search);
		v_search.setOnClickListener(this);
		// Search stays disabled until a list has been shown or the request fails; doWithData and
		// onFailure re-enable it.
		v_search.setClickable(false);
		lv_manage_app.setOnItemClickListener(this);
		lv_manage_app.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The third argument makes the search header unselectable, while the update header below
		// is selectable, so a tap on it reaches onItemClick.
		lv_manage_app.addHeaderView(headerView, null, false);
		lv_manage_app.addHeaderView(headerViewUpdate, null, true);
		findViewById(R.id.tv_title).setOnClickListener(this);
		tv_notice.setVisibility(View.GONE);
		// Clears download records left over for the update screen, which reads them to decide
		// whether downloads are still running.
		sqliteHelper.deleteAllPluginDownloadInfoInUpdateActivity();
		// Returning true consumes every group click, so the groups expanded below can never be
		// collapsed by the user.
		lv_manage_app.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
            }
        });
		
	}

	protected void initDataSet() {
		customUserId = Constants.getCustomUserId(application);
		customUserRole = Constants.getCustomUserRole(application);
		this.context = this;
		plugins = new ArrayList<Plugin>();
		pluginsUpdate = new ArrayList<Plugin>();
		appManageAdapter = new AppManageAdapter3(this, plugins, xUtilsHttp,
				application);
		// The adapter's refresh thread runs until onDestroy stops it.
		appManageAdapter.startNotifyDataSetThread();
		lv_manage_app.setAdapter(appManageAdapter);
		lv_manage_app.setGroupIndicator(null); // 去掉默认带的箭头
		// 遍历所有group,将所有项设置成默认展开
		int groupCount = appManageAdapter
				.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			lv_manage_app.expandGroup(i);
		}
		if (checkNetWork()) {
			// The cached response is rendered immediately so the list is not blank while the
			// request is pending.
			List<Plugin> datas = PluginListParser.parser(
					SharedPreferencesUtil.getPluginListData(this,
							customUserId), false, customUserId, application);
			doWithData(datas, false);
			httpRequest();
		} else {
			pb_loading.setVisibility(View.GONE);
			tv_notice.setVisibility(View.VISIBLE);
			tv_notice.setText(getResources().getString(
					R.string.app_install_none));
		}

	}

	/**
	 * 网络请求
	 */
	private void httpRequest() {
		RequestParams params = new RequestParams();
		// With no logged-in user an empty token is sent.
		params.addBodyParameter("c_s_t", application.getCurrentUser() == null ? "" : application.getCurrentUser().getToken());

        xUtilsHttp.post("u/applist", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.d("AppManageActivity appData: ", responseInfo.result);
                        List<Plugin> datas = PluginListParser.parser(responseInfo.result, false,
                                customUserId, application);
                        doWithData(datas, true);
                        // The raw response is cached only after a successful parse and render, and
                        // is read back by the cache path in initDataSet on the next launch.
                        SharedPreferencesUtil.setPluginListData(context,
                                customUserId, responseInfo.result);
                    }

                    @Override
                    public void onFailure(HttpException error, String message) {
                        pb_loading.setVisibility(View.GONE);
                        // On failure the cached list, if any, stays on screen; only the spinner is
                        // hidden.
                        v_search.setClickable(true);
                    }
                });
        
	}

	/**
	 * 排序，更新
	 */
	private void doWithData(List<Plugin> datas, boolean isNetworkData) {
		Log.d("SplashActivity plugins.size(): ", datas.size() + "");
		// 把已有的应用保存下来
		// 更新
		plugins.clear();
		pluginsUpdate.clear();
		int size = datas.size();
		for (int i = 0; i < size; i++) {
			Plugin plugin = datas.get(i);
			// 如果从数据库中获取的Plugin isNativePlugin是1，那么读取数据库中的isNativePlugin
			Plugin plugin_db = sqliteHelper.getPluginByIdAndUserId(
					plugin.getPluginId(), "admin");
			if (plugin_db != null && plugin_db.getIsNativePlugin().equals("1")) {
				plugin.setIsNativePlugin("1");
			}
			// 判断是否解压文件存在
			if (Util.isUnzipFileExists(plugin.getPluginId())) {
				// 查找Plugin
				Plugin pluginLocal = sqliteHelper
						.getPluginByIdAndUserIdAndRole(plugin.getPluginId(),
								customUserId, customUserRole);
				// Falls back to the admin copy when the current user has no record for this plugin
				// and role.
				if (pluginLocal == null) {
					pluginLocal = sqliteHelper.getPluginByIdAndUserIdAndRole(
							plugin.getPluginId(), "admin", customUserRole);
				}

				// A plugin counts as updatable only when a local record exists and its version
				// string differs from the parsed one; with no local record it is listed but not
				// offered for update.
				if (pluginLocal != null
						&& !pluginLocal.getVersion().equals(
								plugin.getVersion())) {
					pluginsUpdate.add(plugin);
				}
			}
			plugins.add(plugin);
		}
		pb_loading.setVisibility(View.GONE);
		v_search.setClickable(true);
		// An empty cached list keeps the notice hidden; only an empty network result shows the
		// nothing-installed notice.
		if (plugins.size() == 0 && isNetworkData) {
			tv_notice.setVisibility(View.VISIBLE);
			tv_notice.setText(getResources().getString(
					R.string.app_install_none));
		} else {
			tv_notice.setVisibility(View.GONE);
			// Every 0 character in the app_update_info string is replaced by the count, so 3
			// updates turns each 0 into 3.
			tv_update_info.setText(getResources().getString(
					R.string.app_update_info).replaceAll("0",
					pluginsUpdate.size() + ""));
		}
		appManageAdapter.sort();
		appManageAdapter.notifyDataSetChanged();
		// 遍历所有group,将所有项设置成默认展开
		int groupCount = appManageAdapter
				.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			lv_manage_app.expandGroup(i);
		}
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		// Static so AppUpdateActivity can post to it; each onCreate replaces it with a handler
		// bound to the newest instance.
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					appManageAdapter.notifyDataSetChanged();
					break;
				case 1:
					tv_update_info.setText(getResources().getString(
							R.string.app_update_info));
					pluginsUpdate.clear();
					for (int i = 0; i < plugins.size(); i++) {
						Plugin plugin = plugins.get(i);
						// Unlike doWithData, this recount checks Util.isFileExists and looks
						// records up under the current user id, or guestID when nobody is logged
						// in.
						boolean isExist = Util.isFileExists(plugin.getPluginId());
						if (isExist) {
							String userId = application.getCurrentUser() == null ? "guestID" : application.getCurrentUser().getUserId();
							Plugin pluginLocal = sqliteHelper
									.getPluginByIdAndUserIdAndRole(
											plugin.getPluginId(), userId, customUserRole);
							if (pluginLocal == null) {
								pluginLocal = sqliteHelper
										.getPluginByIdAndUserIdAndRole(
												plugin.getPluginId(), "admin", customUserRole);
							}
							if (pluginLocal != null
									&& !pluginLocal.getVersion().equals(
											plugin.getVersion())) {
								pluginsUpdate.add(plugin);
							}
						}
					}
					tv_update_info.setText(getResources().getString(
							R.string.app_update_info).replaceAll("0",
							pluginsUpdate.size() + ""));
					appManageAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		intent = new Intent(this, AppUpdateActivity.class);
		// Passes the current pluginsUpdate list (an ArrayList, hence Serializable) to the update
		// screen.
		intent.putExtra("pluginList", (Serializable) pluginsUpdate);
		startActivityForResult(intent, REQUEST_UPDATE);
	}

	@Override
	protected void onDestroy() {
		// Stops the adapter's refresh thread before the activity is torn down.
		appManageAdapter.stopNotifyDataSetThread();
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The search screen receives the full plugin list, not just updatable ones.
		case R.id.v_search:
			intent = new Intent(this, SearchActivity.class);
			intent.putExtra("pluginList", (Serializable) plugins);
			intent.putExtra("search_type", "app");
			startActivityForResult(intent, REQUEST_SEARCH);
			break;
		case R.id.tv_title:
			finish();
			break;
		default:
			break;
		}
	}
}
