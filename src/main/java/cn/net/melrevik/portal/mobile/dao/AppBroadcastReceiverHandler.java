/*
 * Registers the receiver for ACTION in the constructor and unregisters it on request. Call
 * unregister once, because Android throws IllegalArgumentException for a receiver that is not
 * registered.
 */
package cn.net.melrevik.portal.mobile.dao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * 注册/注销用户或系统操作（登录、注销等）广播的接收者
 */
public class AppBroadcastReceiverHandler {

	/**
	 * Package-private, so MessageNoticeService uses this value both as its action and as its extra
	 * key.
	 */
	static final String ACTION = "user_or_system_operation_response";

	private Context context;
	private BroadcastReceiver receiver;

	public AppBroadcastReceiverHandler(Context context, BroadcastReceiver receiver) {
		this.context = context;
		this.receiver = receiver;
		context.registerReceiver(receiver, new IntentFilter(ACTION));
	}

	public void unregisterBroadcastReceiver() {
		context.unregisterReceiver(receiver);
	}
}
