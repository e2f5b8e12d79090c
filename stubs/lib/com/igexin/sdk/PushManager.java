// Stand-in for the Getui push SDK's PushManager: there is no push service here, so initialize starts nothing.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		Log.i("PushManager", "no push service in this build");
	}
}
