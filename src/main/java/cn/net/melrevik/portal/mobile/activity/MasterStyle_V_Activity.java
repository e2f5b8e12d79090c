/*
 * Vertical home screen. It shows a grid of plugins read from the local database, a login/logout
 * label and an unread-message badge. Choosing a tab other than the first starts
 * MasterStyle_H_Activity for a result; for tabs 1 and 2 with no current user, LoginActivity opens
 * first. Login, logout and message events arrive as broadcasts, and their int extra
 * "user_or_system_operation_response" picks the branch; grid rebuilds run through refreshHandler
 * with what 0. The badge state is the text and visibility of tv_message_notice, which is handed to
 * and read back from the horizontal activity.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.melrevik.portal.mobile.adapter.HomeGridStyle2Adapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.AppBroadcastReceiverHandler;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.dao.MessageNoticeService;
import cn.net.melrevik.portal.mobile.entity.Plugin;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.util.Util;
import cn.net.melrevik.portal.mobile.view.LogoutDialog;
import cn.net.melrevik.portal.mobile.widget.FragmentIndicator_V;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterStyle_V_Activity extends BaseActivity 
	 implements FragmentIndicator_V.OnIndicateListener, 
			    View.OnClickListener, 
			    AdapterView.OnItemClickListener {
 
	private FragmentIndicator_V fragmentIndicator;
	/**
	 * Index last chosen in the indicator. After a successful login it is used again to open the
	 * tab that asked for the login.
	 */
	private int mCurClickIndicator = 0;
	
	private LogoutDialog logoutDialog;
	
	private List<Plugin> plugins;
	
	private TextView 
	tv_user,
	tv_message_notice;
	private GridView gv_home_app;
	private ImageView iv_school_logo;

	/**
	 * Time of the last back press that showed the exit toast, in milliseconds; 0 means there has
	 * been none yet.
	 */
	private long exitTime = 0;
	private Intent intent;
	
	/** Notification Message Notice Service */
	private MessageNoticeService messageNoticeService;
	
	/**
	 * Public and static, so it holds the handler of the most recently created instance; a what of
	 * 0 rebuilds the grid.
	 */
	public static Handler refreshHandler;
	private AppBroadcastReceiverHandler appBroadcastReceiverHandler;
	
	private final int  TAB_FIRST = 0, TAB_SECOND = 1, TAB_THIRD = 2;
	private final int 
	REQUEST_LOGIN = 0,
	REQUEST_H_TAB = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
   
		case REQUEST_LOGIN:
			// request login:
			if (application.getCurrentUser() == null) {  //login failure
				FragmentIndicator_V.setIndicator(0);
			} else {  // login success
				changeTabFragment(mCurClickIndicator);
			}
			break;
			
		case REQUEST_H_TAB:
			// master-style_h:
			//When return to the v-tab page, the first come-in selected
			FragmentIndicator_V.setIndicator(0);
			// Any non-null value of this extra means the horizontal screen consumed the badge, so
			// the badge is cleared here.
			String message_notice_flag = data.getStringExtra("message_notice_num_flag");
			if (message_notice_flag != null) {
				tv_message_notice.setText("0");
				tv_message_notice.setVisibility(View.GONE);
			}
			break;
		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master_style_v);

		// Order matters: initDataSet needs the views found here, and initHandlerAndReceiverEtc
		// attaches to the logoutDialog that initDataSet creates.
		findViews();
		initDataSet();
		bindCustomService();
		initHandlerAndReceiverEtc();
	}

	private void findViews() {
		tv_user = (TextView) findViewById(R.id.tv_user);
		// GridView:
		gv_home_app = (GridView) findViewById(R.id.gv_home_app);
		iv_school_logo = (ImageView) findViewById(R.id.iv_school_logo);
		tv_message_notice = (TextView) findViewById(R.id.tv_message_notice);
		
		fragmentIndicator =  (FragmentIndicator_V) findViewById(R.id.fragmentIndicator);
		
		tv_user.setOnClickListener(this);
		fragmentIndicator.setOnIndicateListener(this);
		gv_home_app.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		
		tv_message_notice.setText("0");
		tv_message_notice.setVisibility(View.GONE);
		gv_home_app.setOnItemClickListener(this);
	}
	
	/**
	 * Initialize data-set.
	 */
	private void initDataSet() {
		// Assigned before setAdapterData, which reads the user id and role from it.
		application = (YLApplication) getApplication();
		plugins = new ArrayList<Plugin>();
		
		setAdapterData();
		
		tv_user.setText(application.getCurrentUser() == null ? getResources().getString(R.string.login) :
			                                              application.getCurrentUser().getUserName());
		
		logoutDialog = new LogoutDialog(this);
		// 初始时注册信息:
		if (application.getCurrentUser() != null) {
			requestRegisterMessagePush();
		}
	}

	/**
	 * Builds a new list on each call: native plugins for the role first, then the user's stored
	 * plugins appended. Grid positions therefore index this combined list, and onItemClick relies
	 * on that. It runs from initDataSet, onResume and refreshHandler.
	 */
	private void setAdapterData() {

		String userId = Constants.getCustomUserId(application);
		String role = Constants.getCustomUserRole(application);
		plugins = sqliteHelper.getAllNativePlugins(role);
		List<Plugin> datas = sqliteHelper.getAllPluginsByUserId(userId);
		for (int i = 0; i < datas.size(); i++) {
			plugins.add(datas.get(i));
		}
		gv_home_app.setAdapter(new HomeGridStyle2Adapter(this, plugins));
		
	} 
	
	/**
	 * For each plugin stored under "guestID" that has no row yet for the current user id, the same
	 * object is given that user id and inserted. Plugins the user already has are left unchanged.
	 */
	private void checkVisitorPlugin() {
		String userId = Constants.getCustomUserId(application);
		List<Plugin> visitorPlugin = sqliteHelper.getPluginByUserId("guestID");
		for (int i = 0; i < visitorPlugin.size(); i++) {
			Plugin p = visitorPlugin.get(i);
			Plugin tempPlugin = sqliteHelper.getPluginByIdAndUserId(p.getPluginId(), userId);
			if (tempPlugin == null) {
				tempPlugin = p;
				tempPlugin.setUserId(userId);
				sqliteHelper.insertPluginUnique(tempPlugin);
			}
		}
	}
	
	private void initHandlerAndReceiverEtc() {
		// Created during onCreate on the main thread, so handleMessage runs there; codes other
		// than 0 are ignored.
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					setAdapterData();
					break;
				}
			}
		};
		appBroadcastReceiverHandler = new AppBroadcastReceiverHandler(this, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra defaults to 0 and is handled as a logout.
				switch (intent.getIntExtra("user_or_system_operation_response", 0)) {
				case 1:  // login success
					// Guest plugins are copied before the refresh message, so the rebuilt grid
					// already includes them.
					checkVisitorPlugin();
					tv_user.setText(application.getCurrentUser() == null? "" : application.getCurrentUser().getUserName());
					// 请求新消息
					requestNewMessageNotice();
					// 注册消息通知
					requestRegisterMessagePush();
					// For refresh:
					Message msg = refreshHandler.obtainMessage();
					msg.what = 0;
					msg.sendToTarget();
					break;
				case 0:  // logout success
					tv_user.setText(getResources().getString(R.string.login));
					tv_message_notice.setText("0");
					tv_message_notice.setVisibility(View.GONE);
					// For refresh:
					Message msg2 = refreshHandler.obtainMessage();
					msg2.what = 0;
					msg2.sendToTarget();
					
					// On logout, pending download records are removed and running downloads are
					// stopped.
					stopAllPluginDownload();
					break;
				case 2:  // new message notice trigger
					requestNewMessageNotice();
					break;
				case 3:  // new message count delivered
					int messageNum = 0;
					try {
						// If parsing fails, messageNum stays 0, which hides the badge.
						messageNum = Integer.parseInt(intent.getStringExtra("message_notice_data"));
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					setNoticeText(messageNum);
					break;
				}
			}
		});
		
		logoutDialog.setOnLogoutListener(new LogoutDialog.LogoutListener() {
			@Override
			public void onLogoutEnsure() {
				// The user, manager and stored user row are cleared before the broadcast. Code 0
				// then takes the receiver above down its logout branch to reset the label, badge
				// and grid.
				application.setUser(null);
				application.setManager(null);
				sqliteHelper.deleteUser();
				// 发送广播实现业务分发
				Intent intent = new Intent("user_or_system_operation_response");
				intent.putExtra("user_or_system_operation_response", 0);
				MasterStyle_V_Activity.this.sendBroadcast(intent);
			}
		});
	}
	
	private void changeTabFragment(int currIndicator) {
		// TAB_FIRST does nothing. Tabs 1 and 2 need a logged-in user. Any other index goes
		// straight to the horizontal activity.
		switch (currIndicator) {
		case TAB_FIRST:
			return;
		case TAB_SECOND:
		case TAB_THIRD:
			if (application.getCurrentUser() == null) {  // have been logout.
				intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
				return;
			}
			break;
		}
		
		intent = new Intent(this, MasterStyle_H_Activity.class);
		intent.putExtra("selectNum", currIndicator);
		// The badge text, for example "99+", is passed only while the badge is visible; the flag
		// returned in onActivityResult tells this screen to clear it.
		if (tv_message_notice.getVisibility() == View.VISIBLE) {
			intent.putExtra("message_notice_num_flag", tv_message_notice.getText().toString());
		}
		startActivityForResult(intent, REQUEST_H_TAB);
	}

	//切换fragment
	@Override
	public void onIndicate(View v, int which) {
		mCurClickIndicator = which;
		changeTabFragment(which);
	}
	
	// key on down
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never closes the screen directly; exit decides whether to quit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MasterStyle_V_Activity.this.exit();
	         return false;
	     } 
	     return super.onKeyDown(keyCode, event);
		 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(conn);  //解绑Service
		appBroadcastReceiverHandler.unregisterBroadcastReceiver();  // 注销广播
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setAdapterData();
	}
	
	public void exit(){
		// Double-press exit. With presses at t=10000 and t=11500, the second sees a gap of 1500,
		// which is not over 2000, so downloads stop and the app exits. Otherwise the toast shows
		// and the time is recorded.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(MasterStyle_V_Activity.this, getResources().getString(R.string.more_click_to_exit), Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			stopAllPluginDownload();
			Util.appExit();
		}
	}

	/**
	 * Stop All Plugin Downloading.
	 */
	private void stopAllPluginDownload() {
		// Download records are deleted before the manager is stopped; a DbException from stopping
		// is only logged.
		sqliteHelper.deleteAllPluginDownloadInfo();
		try {
			xUtilsHttp.getDownloadManager().stopAllDownload();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_user:   //登陆
			// When logged out, login starts without a result request, because the login broadcast
			// updates this screen. When logged in, a logout confirmation dialog opens instead.
			if (application.getCurrentUser() == null) {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{ //已登陆,点击注销
				logoutDialog.showDialog("用户注销", "确定注销此用户吗？");
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes plugins, the same list that setAdapterData gave the adapter.
		doGridItemClick(plugins.get(position));
	}

 	/** Binds MessageNoticeService, creating it if needed. */
 	private void bindCustomService() {
 		Log.d("Service", "bindCustomService()");
 		Intent intent = new Intent(this, MessageNoticeService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
		bindService(intent, conn, BIND_AUTO_CREATE);
	}
 	
 	/** Service Connection */
 	private ServiceConnection conn = new ServiceConnection() {  //用于创建连接的代理类，之后将该连接通过Context的bindService方法与指定Service绑定。

 		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			 MessageNoticeService.MessageBinder binder = (MessageNoticeService.MessageBinder) service; 
			 // The field is null until the connection is made and again after a disconnect.
			 messageNoticeService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			messageNoticeService = null;
		}
 		
 	};
 	
 	/** DO THE GRIDVIEW ITEM'S CLICK EVENT */
 	private void doGridItemClick(Plugin p) {	 
 		// A plugin with isPrivate "1" requires a logged-in user; otherwise login opens and the
 		// plugin does not.
 		if (p.getIsPrivate().equals("1")) {
 			if (application.getCurrentUser() == null) {
 				Intent intent = new Intent(this, LoginActivity.class);
 				startActivity(intent);
 				return;
 			}
 		}
 		String pluginId = p.getPluginId();
 		// The plugin's entry path must exist on disk before any activity is opened for it.
 		if (!Util.isPathFileExists(Constants.getPluginEnterPath(pluginId))) {
	  		 showToastMsg(getResources().getString(R.string.plugin_unusable), 
	  				      getResources().getColor(R.color.color_toast_text));
	  		 return;  // plugin files missing: only show a toast
 		}
 		
 		Intent intent;
 		// type 3 opens in the web activity, others in the plugin detail activity
	    if (p.getType().equals("3")) {
	    	intent = new Intent(this, PublicWebActivity.class);
	    } else {
	    	intent = new Intent(this, PluginDetailsActivity.class);
	    } 
	    intent.putExtra("pluginId", pluginId);
	    startActivity(intent); 
 	}
 	
 	/**
 	 * 设置消息数量显示数值
 	 */
 	private void setNoticeText(int totalMsgNum) {
 		try {
 			Integer.parseInt(tv_message_notice.getText().toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
 		
 		// For example, 150 shows "99+" and 5 shows "5"; 0 or a negative number hides the badge and
 		// resets its text to "0".
 		if (totalMsgNum > 0) {
 			tv_message_notice.setVisibility(View.VISIBLE);
 			tv_message_notice.setText(totalMsgNum > 99 ? "99+" : totalMsgNum + "");
 		} else {
 			tv_message_notice.setText("0");
 			tv_message_notice.setVisibility(View.GONE);
 		} 		
 	}
 	
 	/**
 	 * Do Notify Task Logic.
 	 */
 	private void requestNewMessageNotice() {
 		RequestParams requestParams = new RequestParams();
 		// When logged out, the request sends "-1" as the user id and an empty token.
 		requestParams.addBodyParameter("userid", application.getCurrentUser() == null ? "-1" : application.getCurrentUser().getUserId());
 		requestParams.addBodyParameter("c_s_t", application.getCurrentUser() == null ? "" : application.getCurrentUser().getToken());
 		
 		xUtilsHttp.post("u/sms", requestParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				int messageNum = 0;
				Log.d("MESSAGE_NOTICE: ", result.result);
				try {
					 // The body is expected to be a plain integer. A non-numeric body leaves 0 and
					 // hides the badge; a failed request leaves the badge unchanged.
					 messageNum = Integer.parseInt(result.result);
				}  catch(Exception e) {
					e.printStackTrace();
				}
				
				setNoticeText(messageNum);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
 		});
 	}
 	
 	/**
 	 * Request Register Message Notice Service.
 	 */
 	private void requestRegisterMessagePush() {
 		RequestParams requestParams = new RequestParams();
 		String userId = application.getCurrentUser() == null ? "" : application.getCurrentUser().getUserId();

 		requestParams.addBodyParameter("userid", userId);
 		// The push client id comes from shared preferences, and the device type is sent as
 		// "ANDROID".
 		requestParams.addBodyParameter("clientid", SharedPreferencesUtil.getClientId(this));
 		requestParams.addBodyParameter("phonetype", "ANDROID");
 		
 		xUtilsHttp.post("u/client", requestParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				try {
					JSONObject jsonObject = new JSONObject(result.result);
					Log.d("MESSAGE_NOTICE_REGISTER result: ", result.result);
					// 注册成功，则发送一个请求消息请求
					if (jsonObject.getString("info").equals("true")) {
						requestNewMessageNotice();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
 	}
}
