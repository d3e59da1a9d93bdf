/*
 * Text input that draws a gray rectangle along its own bounds after the normal text drawing is
 * done.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.EditText;

public class MyEdit extends EditText {

	private Paint paint;
	
	public MyEdit(Context context) {
		super(context);
		// This is the paint the view uses for its text, so the stroke style and gray color also
		// apply to the text.
		paint = this.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
	}

	protected void onDraw(Canvas canvas) {
		// The frame is drawn after the superclass so it lies on top of the text.
		super.onDraw(canvas);

		int w = this.getWidth();
		int h = this.getHeight();
		// 画底线
		canvas.drawLine(0, h, w, h, paint);
		// 画右线
		canvas.drawLine(w, 0, w, h, paint);
		// 画左线
		canvas.drawLine(0, 0, 0, h, paint);
		// 画上线
		canvas.drawLine(0, 0, w, 0, paint);
	}
}
