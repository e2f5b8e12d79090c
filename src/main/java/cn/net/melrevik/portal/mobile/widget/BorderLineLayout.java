/*
 * A linear layout that draws a one-pixel line along its right and bottom edges.
 */
package cn.net.melrevik.portal.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import cn.net.melrevik.portal.mobile.cczydx.R;

/**
 * 绘制右边和底边分割线的布局，用于首页网格的空白格
 */
public class BorderLineLayout extends LinearLayout {

	private Paint paint;

	public BorderLineLayout(Context context) {
		super(context);
		paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.color_border_line));
		paint.setStrokeWidth(1);
		// ViewGroup 默认不调用 onDraw
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The lines sit at width-1 and height-1, the last pixel column and row. A line drawn at
		// the width itself would fall outside the view.
		int right = getWidth() - 1;
		int bottom = getHeight() - 1;
		canvas.drawLine(right, 0, right, bottom, paint);
		canvas.drawLine(0, bottom, right, bottom, paint);
	}
}
