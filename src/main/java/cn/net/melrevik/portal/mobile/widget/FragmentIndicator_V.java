/*
 * A horizontal bar of four equal-width text tabs, each with an icon above its text. A tap
 * highlights the tapped tab through setIndicator and then tells the listener. The tab views are
 * kept in a static array, so setIndicator acts on the bar constructed most recently.
 */
package cn.net.melrevik.portal.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;

/**
 * 竖版首页底部导航：首页、消息、通讯录、设置
 */
public class FragmentIndicator_V extends LinearLayout implements View.OnClickListener {

	/**
	 * The three arrays run in parallel: tab i uses TEXT_IDS[i], NORMAL_IDS[i] and SELECTED_IDS[i].
	 * Adding a tab needs an entry in each array.
	 */
	private static final int[] TEXT_IDS = { R.string.home, R.string.message,
			R.string.connections, R.string.setting };
	private static final int[] NORMAL_IDS = { R.drawable.bottom_home_normal_v,
			R.drawable.bottom_message_normal_v,
			R.drawable.bottom_connections_normal_v,
			R.drawable.bottom_setting_normal_v };
	private static final int[] SELECTED_IDS = {
			R.drawable.bottom_home_selected_v,
			R.drawable.bottom_message_selected_v,
			R.drawable.bottom_connections_selected_v,
			R.drawable.bottom_setting_selected_v };

	// 选中状态为静态，由 MasterStyle_V_Activity 返回时重置
	private static TextView[] mIndicators;

	private OnIndicateListener mOnIndicateListener;

	public interface OnIndicateListener {
		void onIndicate(View v, int which);
	}

	public void setOnIndicateListener(OnIndicateListener listener) {
		mOnIndicateListener = listener;
	}

	public FragmentIndicator_V(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		// Each new bar replaces the static array, so earlier bars no longer respond to
		// setIndicator.
		mIndicators = new TextView[TEXT_IDS.length];
		for (int i = 0; i < TEXT_IDS.length; i++) {
			TextView indicator = new TextView(context);
			indicator.setGravity(Gravity.CENTER);
			indicator.setText(TEXT_IDS[i]);
			indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.dimen_sp_twelve));
			// The tag holds the tab index that onClick reads back.
			indicator.setTag(i);
			indicator.setOnClickListener(this);
			// A width of 0 with weight 1 shares the width equally among the tabs.
			addView(indicator, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			mIndicators[i] = indicator;
		}
		setIndicator(0);
	}

	/**
	 * 显示第 which 个导航为选中状态
	 */
	public static void setIndicator(int which) {
		// setIndicator needs a constructed bar first. Any which outside 0..3 leaves every tab in
		// its normal look; for example, 2 highlights the third tab.
		for (int i = 0; i < mIndicators.length; i++) {
			TextView indicator = mIndicators[i];
			indicator.setCompoundDrawablesWithIntrinsicBounds(0,
					i == which ? SELECTED_IDS[i] : NORMAL_IDS[i], 0, 0);
			indicator.setTextColor(indicator.getResources().getColor(
					i == which ? R.color.rgb_27_161_226 : R.color.rgb_153_153_153));
		}
	}

	@Override
	public void onClick(View v) {
		int which = (Integer) v.getTag();
		// The look is updated before the listener runs. Without a listener, a tap only changes the
		// highlight.
		setIndicator(which);
		if (mOnIndicateListener != null) {
			mOnIndicateListener.onIndicate(v, which);
		}
	}
}
