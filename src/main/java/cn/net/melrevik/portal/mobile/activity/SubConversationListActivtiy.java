/*
 * Shows the sub-conversation list layout with the window title bar removed and a fixed group
 * heading in the left title view.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;

public class SubConversationListActivtiy extends FragmentActivity {
	
	TextView title_view = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rc_subconversationlist);
		
		title_view = (TextView)findViewById(R.id.title_bar_left);
		title_view.setText("我的群组");
		
	}
	

}
