/*
 * A linear layout that reports every size change to an optional listener, with the old size
 * included.
 */
package cn.net.melrevik.portal.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸变化（如软键盘弹出）时通知监听器的布局
 */
public class ResizeLayout extends LinearLayout {

	private OnResizeListener mListener;

	public interface OnResizeListener {
		void onResize(int w, int h, int oldWidth, int oldHeight);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The listener gets the new and old sizes after the layout has handled them. On the first
		// layout the old size is 0x0.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onResize(w, h, oldw, oldh);
		}
	}
}
