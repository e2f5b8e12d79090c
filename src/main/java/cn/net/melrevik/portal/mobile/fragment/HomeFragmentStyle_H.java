/*
 * Builds the home screen as one ListView. Its headers are a user and logo area and, for home style
 * 0, a native plugin area chosen by the current user's style, followed by plugin rows from the
 * local database. The home style is read from SharedPreferences in addHeaderViews, and
 * setViewsData then picks the matching adapter, so findViews must run before initDataSet.
 * setHandlerAndReceiver then publishes a static handler that reloads the lists, registers a
 * receiver that rebuilds everything on login or logout, and hooks the logout dialog, which
 * initDataSet must already have created. onDestroy unregisters the receiver and stops the native
 * header's refresh thread.
 */
package cn.net.melrevik.portal.mobile.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.LoginActivity;
import cn.net.melrevik.portal.mobile.adapter.HomeListViewStyle_H_0Adapter;
import cn.net.melrevik.portal.mobile.adapter.HomeListViewStyle_H_1Adapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.AppBroadcastReceiverHandler;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.view.LogoutDialog;
import cn.net.melrevik.portal.mobile.view.NativePluginsViewCreator;
import cn.net.melrevik.portal.mobile.view.NativePluginsViewCreatorTypeOne;
import cn.net.melrevik.portal.mobile.view.NativePluginsViewCreatorTypeThree;
import cn.net.melrevik.portal.mobile.view.NativePluginsViewCreatorTypeTwo;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentStyle_H extends BaseFragment implements View.OnClickListener {
	
	private Context context;

	private View view;
	private TextView tv_user;
	private ImageView iv_school_logo;
	private ListView lv_home;
	private HomeListViewStyle_H_0Adapter homeListViewStyle_H_0Adapter;
	private HomeListViewStyle_H_1Adapter homeListViewStyle_H_1Adapter;
	private View headerView;
	private View footerView;
	private LogoutDialog logoutDialog;
	private AppBroadcastReceiverHandler appBroadcastReceiverHandler;
	/**
	 * Builds the native header and owns its refresh thread; it is replaced each time the header is
	 * rebuilt, and its thread is stopped before replacement and in onDestroy.
	 */
	private NativePluginsViewCreator creator;
	/**
	 * Native plugin header currently attached to lv_home, kept so that a rebuild can remove it
	 * first.
	 */
	private View headerView_nativeApp;
	private List<Plugin> plugins;
	private List<Plugin> plugins2x1;
	private List<Plugin> plugins2x2;
	/**
	 * Static, so all instances share it and the latest call to setHandlerAndReceiver wins; a
	 * message with what 0 reloads the lists.
	 */
	public static Handler refreshHandler;
	/**
	 * Home style from SharedPreferences: 0 builds the native header and the three-size plugin
	 * adapter, 1 builds the single-list adapter, and other values set no adapter.
	 */
	private int themeValue;
	private Intent intent;

	public static HomeFragmentStyle_H newInstance(int index) {

		HomeFragmentStyle_H fragment = new HomeFragmentStyle_H();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}

	public int getShownIndex() {

		return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = inflater.getContext();
		// 加载视图
		view = inflater.inflate(R.layout.fragment_home_style_h, container, false);
		headerView = inflater.inflate(R.layout.item_home_h_header, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: findViews reads themeValue inside addHeaderViews, which setViewsData in
		// initDataSet needs, and initDataSet creates logoutDialog, which setHandlerAndReceiver
		// attaches a listener to.
		findViews();
		initDataSet();
		setHandlerAndReceiver();
	}

	private void findViews() {
		
		tv_user = (TextView) headerView.findViewById(R.id.tv_user);
		iv_school_logo = (ImageView) headerView.findViewById(R.id.iv_school_logo);
		lv_home = (ListView) view.findViewById(R.id.lv_home);
		
	    /* 
		 * Sets the overscroll mode for this view.
		 * The mode should be one of OVER_SCROLL_ALWAYS (default), OVER_SCROLL_IF_CONTENT_SCROLLS (allow overscrolling only if the view content is larger than the container), or OVER_SCROLL_NEVER.
		 */
		lv_home.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		tv_user.setOnClickListener(this);
		addHeaderViews();
	}
	
	private void initMembers() {

		
		plugins = new ArrayList<Plugin>();
		plugins2x1 = new ArrayList<Plugin>();
		plugins2x2 = new ArrayList<Plugin>();
	}

	private void initDataSet() {

		setViewsData();
		// Shows the login label while no user is signed in, otherwise the user name.
		tv_user.setText(application.getCurrentUser() == null ? context.getResources().getString(
						R.string.login) : application.getCurrentUser().getUserName());
		logoutDialog = new LogoutDialog(context);
	}

	private void addHeaderViews() {
		
		// Worked example: on a 1080 by 1920 pixel screen with the sixty dimension at 180 pixels,
		// the native header is 810 and the top header is 1920 - 810 - 180 = 930, so the two
		// headers plus that dimension fill the screen height.
		int headerViewNativeAppHeight = Util.getDeviceWidth(context)*3/4;
		int headerViewHeight = Util.getDeviceHeight(context) - headerViewNativeAppHeight - (int)context.getResources().getDimension(R.dimen.dimen_dip_sixty);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerViewHeight);
		headerView.setLayoutParams(params);
		lv_home.addHeaderView(headerView, null, false);
		
		// Blank, non-selectable footer of the bottom button height, which leaves that much empty
		// space below the last row.
		footerView = new View(context);
		AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.dimen_dip_bottom_btn_height));
		footerView.setLayoutParams(params1);
		lv_home.addFooterView(footerView, null, false);
		
		themeValue = SharedPreferencesUtil.getHomeStyle(context);
		if(themeValue == 0){
			createRoleNativeHeaderView();
		}
		
	}
	
	/**
	 * 根据用户样式加载对应的原生应用界面显示
	 */
	private void createRoleNativeHeaderView(){
		
		// Removing the old header and stopping its thread first keeps a rebuild on login or logout
		// from stacking a second native header or leaving the old refresh thread running.
		if(headerView_nativeApp != null){
			creator.stopRefreshThread();
			lv_home.removeHeaderView(headerView_nativeApp);
		}
		int headerViewNativeAppHeight = Util.getDeviceWidth(context)*3/4;
		// A signed-out user falls back to style 1; the style string goes through Integer.parseInt,
		// so a non-numeric value throws NumberFormatException.
		int layoutStyleId = Integer.parseInt(application.getCurrentUser() == null ? "1" : application.getCurrentUser().getStyle());
		int layoutStyleSource = 0;
		// Styles 1 and 3 share the type-one creator, 2 and 4 share the type-two creator, and 5
		// uses type three, each with its own layout; any other value returns with no native header
		// attached.
		switch (layoutStyleId) {
		case 1:
			creator = new NativePluginsViewCreatorTypeOne(context, sqliteHelper, application);
			layoutStyleSource = R.layout.item_home_h_native_header_style_one;
			break;
		case 2:
			creator = new NativePluginsViewCreatorTypeTwo(context, sqliteHelper, application);
			layoutStyleSource = R.layout.item_home_h_native_header_style_two;
			break;
		case 3:
			creator = new NativePluginsViewCreatorTypeOne(context, sqliteHelper, application);
			layoutStyleSource = R.layout.item_home_h_native_header_style_three;
			break;
		case 4:
			creator = new NativePluginsViewCreatorTypeTwo(context, sqliteHelper, application);
			layoutStyleSource = R.layout.item_home_h_native_header_style_four;
			break;
		case 5:
			creator = new NativePluginsViewCreatorTypeThree(context, sqliteHelper, application);
			layoutStyleSource = R.layout.item_home_h_native_header_style_five;
			break;

		default:
			return;
		}
		// The refresh thread is started before the header is built from the chosen layout; the
		// header is sized to width * 3/4 and, being added after the top header, appears below it.
		creator.createRefreshThread();
		headerView_nativeApp = creator.createHeaderView(layoutStyleSource);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerViewNativeAppHeight);
		headerView_nativeApp.setLayoutParams(params);
		lv_home.addHeaderView(headerView_nativeApp, null, false);
	}

	private void setViewsData() {

		String user_id = Constants.getCustomUserId(application);
		String user_role = Constants.getCustomUserRole(application);
		
		// Each call fetches fresh lists and sets a new adapter rather than updating the old one.
		switch (themeValue) {
		case 0:
			plugins = sqliteHelper.getPlugins1X1ByUserId(user_id);
			plugins2x1 = sqliteHelper.getPlugins2X1ByUserId(user_id);
			plugins2x2 = sqliteHelper.getPlugins2X2ByUserId(user_id);
			homeListViewStyle_H_0Adapter = new HomeListViewStyle_H_0Adapter(context, application, plugins, plugins2x1, plugins2x2);
			lv_home.setAdapter(homeListViewStyle_H_0Adapter);
			break;
		case 1:
			// The role's native plugins come first and every plugin of the user is appended, so
			// the list returned here must allow add.
			plugins = sqliteHelper.getAllNativePlugins(user_role);
			List<Plugin> datas = sqliteHelper.getAllPluginsByUserId(user_id);
			for(int i=0; i<datas.size(); i++){
				plugins.add(datas.get(i));
			}
			homeListViewStyle_H_1Adapter = new HomeListViewStyle_H_1Adapter(context, application, plugins);
			lv_home.setAdapter(homeListViewStyle_H_1Adapter);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 验证访客应用状态和用户一致
	 */
	private void checkVisitorPlugin(){
		
		// With no signed-in user the id is guestID itself, so every lookup finds the guest row and
		// nothing is inserted.
		String currentUserId = application.getCurrentUser() == null ? "guestID" : application.getCurrentUser().getUserId();
		List<Plugin> visitorPlugin = sqliteHelper.getPluginByUserId("guestID");
		for(int i=0; i<visitorPlugin.size(); i++){
			Plugin singlePlugin = visitorPlugin.get(i);
			Plugin userPlugin = sqliteHelper.getPluginByIdAndUserId(singlePlugin.getPluginId(), currentUserId);
			// The guest Plugin object itself is reused, with its user id switched to the current
			// user before insertPluginUnique; the user thus gains each guest plugin they lack, and
			// rows they already have are left alone.
			if(userPlugin == null){
				userPlugin = singlePlugin;
				userPlugin.setUserId(currentUserId);
				sqliteHelper.insertPluginUnique(userPlugin);
			}
		}
	}

	@Override
	public void onAttach(Activity curr_activity) {
		super.onAttach(curr_activity);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// appBroadcastReceiverHandler is assigned only in setHandlerAndReceiver, so this relies on
		// onActivityCreated having run.
		appBroadcastReceiverHandler.unregisterBroadcastReceiver();
		// 停止原生应用头部的刷新线程
		if(creator != null){
			creator.stopRefreshThread();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_user:
			// A signed-out user is sent to LoginActivity; a signed-in user is asked to confirm
			// logout, and the confirmation is handled by the listener set in
			// setHandlerAndReceiver.
			if(application.getCurrentUser() == null){
				intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}else {
				logoutDialog.showDialog("用户注销", "确定注销此用户吗？");
			}
			break;
		default:
			break;
		}
	}
	
	private void setHandlerAndReceiver(){

		 refreshHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					setViewsData();
					// Only style 0 has a native header, and creator stays null if no native header
					// was ever built.
					if(themeValue == 0 && creator != null){
						creator.notifyViewDataSet();
					}
					break;

				default:
					break;
				}
			}
		};
		
		appBroadcastReceiverHandler = new AppBroadcastReceiverHandler(context, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as 0 and is handled as a logout.
				int response = intent.getIntExtra("user_or_system_operation_response", 0);
				switch (response) {
				case 0://log out
					tv_user.setText(getResources().getString(R.string.login));
					setViewsData();
					if(themeValue == 0){
						createRoleNativeHeaderView();
					}
					break;
				case 1://log in
					// Guest plugins are copied to the new user before setViewsData, so the
					// reloaded lists include them.
					checkVisitorPlugin();
					tv_user.setText(application.getCurrentUser() == null ? "" : application.getCurrentUser().getUserName());
					setViewsData();
					if(themeValue == 0){
						createRoleNativeHeaderView();
					}
					break;

				default:
					break;
				}
			}
		});
		
		logoutDialog.setOnLogoutListener(new LogoutDialog.LogoutListener() {
			@Override
			public void onLogoutEnsure() {
				// Clears the in-memory user and manager and the stored user, then broadcasts
				// action user_or_system_operation_response with value 0, the logout case of the
				// receiver above, which resets the label, lists and native header.
				application.setUser(null);
				application.setManager(null);
				sqliteHelper.deleteUser();
				Intent intent = new Intent("user_or_system_operation_response");
				intent.putExtra("user_or_system_operation_response", 0);
				context.sendBroadcast(intent);
			}
		});
	}
}
