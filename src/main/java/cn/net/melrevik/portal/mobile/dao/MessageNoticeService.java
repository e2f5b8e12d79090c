/*
 * While bound, sends the ACTION broadcast with extra value 2 once every INTERVAL. The task reposts
 * itself on the main looper after each send. onBind starts the cycle, and both onUnbind and
 * onDestroy stop it.
 */
package cn.net.melrevik.portal.mobile.dao;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 消息通知服务：绑定期间定时发送广播（值为2），触发重新请求未读消息数
 */
public class MessageNoticeService extends Service {

	/** 请求间隔 */
	private static final long INTERVAL = 60 * 1000;

	private final MessageBinder binder = new MessageBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable noticeTask = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(AppBroadcastReceiverHandler.ACTION);
			intent.putExtra(AppBroadcastReceiverHandler.ACTION, 2);
			sendBroadcast(intent);
			// Reposting after each send keeps the cycle going. The first send comes one interval
			// after binding, not at once.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public class MessageBinder extends Binder {
		public MessageNoticeService getService() {
			return MessageNoticeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Removes any pending post first, so that two copies of the task never run.
		handler.removeCallbacks(noticeTask);
		handler.postDelayed(noticeTask, INTERVAL);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		handler.removeCallbacks(noticeTask);
		// Returning false means the system will not call onRebind.
		return false;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(noticeTask);
		super.onDestroy();
	}
}
