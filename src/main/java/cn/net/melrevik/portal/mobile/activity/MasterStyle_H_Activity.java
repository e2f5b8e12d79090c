/*
 * Shows four bottom tabs (home, message, connections, settings) that switch fragments inside one
 * container. findViews takes the tab views from the children of the bottom layout and tags each
 * one with its index. Clicks pass through changeTab. changeTab creates each fragment the first
 * time its tab is opened, and after that it only hides or shows it. The message and connections
 * tabs need a logged-in user. Without one, the wanted index is saved, LoginActivity is started,
 * and onActivityResult opens that tab if a user exists on return. The "selectNum" extra picks the
 * starting tab.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.fragment.ConnectionFragment_1;
import cn.net.melrevik.portal.mobile.fragment.HomeFragmentStyle_H;
import cn.net.melrevik.portal.mobile.fragment.MessageFragment;
import cn.net.melrevik.portal.mobile.fragment.SettingsFragment;

/**
 * 横版首页：底部四个导航切换首页、消息、通讯录、设置
 */
public class MasterStyle_H_Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * Tab indices. They match the child order under the bottom layout and index every parallel
	 * array in this class.
	 */
	private final int TAB_HOME = 0, TAB_MESSAGE = 1, TAB_CONNECTIONS = 2, TAB_SETTING = 3;
	private final int REQUEST_LOGIN = 0;

	/**
	 * textIds, normalIds and selectedIds are parallel arrays with one entry per tab, in tab-index
	 * order. findViews and changeTab loop over tabs.length (4), so each array needs at least four
	 * entries.
	 */
	private final int[] textIds = { R.string.home, R.string.message,
			R.string.connections, R.string.setting };
	private final int[] normalIds = { R.drawable.bottom_home_normal,
			R.drawable.bottom_message_normal, R.drawable.bottom_connections_normal,
			R.drawable.bottom_setting_normal };
	private final int[] selectedIds = { R.drawable.bottom_home_selected,
			R.drawable.bottom_message_selected, R.drawable.bottom_connections_selected,
			R.drawable.bottom_setting_selected };

	private TextView[] tabs = new TextView[4];
	private Fragment[] fragments = new Fragment[4];
	/**
	 * -1 means no tab is shown yet, so the first changeTab neither returns early nor hides
	 * anything.
	 */
	private int mCurIndex = -1;
	// 等待登录后打开的导航
	private int mLoginIndex;

	// 返回 MasterStyle_V_Activity 的数据
	private Intent resultIntent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Opens the remembered tab only if login produced a user. If login was cancelled, the
		// current tab stays.
		if (requestCode == REQUEST_LOGIN && application.getCurrentUser() != null) {
			changeTab(mLoginIndex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master_style_h);

		// The result is set to RESULT_OK up front, so the caller gets it even if the message tab
		// is never opened. Later, changeTab adds extras to this same intent.
		resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);

		findViews();
		changeTab(getIntent().getIntExtra("selectNum", TAB_HOME));
	}

	private void findViews() {
		// Child i of the bottom layout becomes tab i, so each child must be a TextView.
		LinearLayout ll_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = (TextView) ll_bottom.getChildAt(i);
			tabs[i].setText(textIds[i]);
			// The index is stored as an Integer tag, and onClick unboxes it back into changeTab.
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(this);
		}
	}

	/**
	 * Any index other than message, connections or settings falls through to the home fragment.
	 */
	private Fragment newFragment(int index) {
		switch (index) {
		case TAB_MESSAGE:
			return MessageFragment.newInstance(index);
		case TAB_CONNECTIONS:
			return ConnectionFragment_1.newInstance(index);
		case TAB_SETTING:
			return SettingsFragment.newInstance(index);
		default:
			return HomeFragmentStyle_H.newInstance(index);
		}
	}

	/**
	 * 切换 fragment，消息和通讯录需先登录
	 */
	private void changeTab(int index) {
		// Reselecting the shown tab does nothing. This also keeps its fragment from being added
		// twice.
		if (index == mCurIndex) {
			return;
		}
		// Login gate. It returns before any transaction, so the old tab stays visible and
		// highlighted while login runs.
		if ((index == TAB_MESSAGE || index == TAB_CONNECTIONS)
				&& application.getCurrentUser() == null) {
			mLoginIndex = index;
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
			return;
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mCurIndex >= 0) {
			transaction.hide(fragments[mCurIndex]);
		}
		// Fragments are created lazily and kept in the array. Later visits only show the kept
		// instance, so each tab keeps its state across switches.
		if (fragments[index] == null) {
			fragments[index] = newFragment(index);
			transaction.add(R.id.fragment_container, fragments[index]);
		} else {
			transaction.show(fragments[index]);
		}
		transaction.commit();
		mCurIndex = index;

		// Restyles all four tabs: the chosen index gets its selected icon and colour, and every
		// other tab gets its normal pair.
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setCompoundDrawablesWithIntrinsicBounds(0,
					i == index ? selectedIds[i] : normalIds[i], 0, 0);
			tabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.rgb_27_161_226 : R.color.rgb_153_153_153));
		}

		// 消息已查看：把收到的消息数标记交还给竖版首页，以隐藏其角标
		if (index == TAB_MESSAGE) {
			// The flag is read from the launching intent each time the message tab is shown. When
			// the caller sent none, the result stays as it was.
			String message_notice_flag = getIntent().getStringExtra("message_notice_num_flag");
			if (message_notice_flag != null) {
				resultIntent.putExtra("message_notice_num_flag", message_notice_flag);
				setResult(RESULT_OK, resultIntent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		changeTab((Integer) v.getTag());
	}
}
