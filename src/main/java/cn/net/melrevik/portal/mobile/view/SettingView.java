/*
 * Draws a one-pixel grey line along the right and bottom edges of a text view before drawing its
 * text.
 */
package cn.net.melrevik.portal.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class SettingView extends TextView {

    public SettingView(Context context) {
        super(context);
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#D0D0D0"));
        paint.setStrokeWidth(1);
        int stroke_width = 1;
        // The lines sit one pixel inside each edge so they stay within the view: in a 200-by-48
        // view the right line runs at x 199 from y 0 to 47, and the bottom lines run along y 47.
        canvas.drawLine(getWidth() - stroke_width, 0, getWidth() - stroke_width, getHeight() - stroke_width, paint);
        canvas.drawLine(0, getHeight() - stroke_width, getWidth() - stroke_width, getHeight() - stroke_width, paint);
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
        // The text is drawn last, so it sits on top of the border lines.
        super.onDraw(canvas);
    }
}
