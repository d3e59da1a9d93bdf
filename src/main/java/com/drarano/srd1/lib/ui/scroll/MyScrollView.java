/*
 * Gives a ScrollView an elastic edge: while the finger drags at the top or bottom, or the content
 * is shorter than the view, the single child is laid out shifted up by half the latest finger
 * step. On release it animates back and, 300 ms later, may ask the registered IMyScrollListener
 * for a refresh. Touch state lives in fields across events, and nothing happens unless a child
 * existed at onFinishInflate.
 */
package com.drarano.srd1.lib.ui.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	
	int deltaY;
	/**
	 * Forces the first move's delta to 0, since y still holds the last position of the previous
	 * gesture.
	 */
	boolean isFirst = true;
	View inner;
	/**
	 * Child bounds before any shift; empty means the child is in place and release needs no
	 * animation.
	 */
	Rect normal = new Rect();

	int top = 0;
	int left = 0;
	int right = 0;
	int bottom = 0;

	float y,startY,lastY;
	IMyScrollListener listener;

	public void regListener(IMyScrollListener listener) {
		this.listener = listener;
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (inner != null) {
			CommOnTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	void CommOnTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			startY = ev.getY();		
		} break;
			
		case MotionEvent.ACTION_UP: {
			// check for animation
			if (isNeedAnimation()) {
				doAnimation();
			}
			isFirst = true;
		} break;
			
		case MotionEvent.ACTION_MOVE: {
			
			final float preY = y;
			float nowY = ev.getY();
			deltaY = (int) (preY - nowY);
			Log.i("tag","preY="+preY+  "nowY="+nowY);
			Log.i("tag", "deltaY="+deltaY);
			
			if (isFirst) {
				deltaY = 0;
			}

			y = nowY;
			lastY = y;
			// moving item
			if (isNeedMove()) {

				if (normal.isEmpty()) {
					top = inner.getTop();
					left = inner.getLeft();
					right = inner.getRight();
					bottom = inner.getBottom();
					normal.set(inner.getLeft(), inner.getTop(), inner.getRight(),
							inner.getBottom());
				}
				// Placed from the saved bounds rather than the current ones: deltaY 7 gives 7/2 =
				// 3, so the top becomes the saved top minus 3.
				inner.layout(
						left, 
						top - Math.abs(deltaY/2),
						right, 
						bottom - Math.abs(deltaY/2)
					);
			}

			isFirst = false;

		} break;
			
		default:
			break;
		}
	}

	boolean isNeedAnimation() {
		return !normal.isEmpty();
	}

	boolean isNeedMove() {

		int offset = inner.getMeasuredHeight() - getHeight();
		int where = getScrollY();

		// deltaY < 0 : to buttom
		return (deltaY<0 && where == 0) || ((where == offset) || (offset < 0));
	}

	void doAnimation() {
		TranslateAnimation anim = new TranslateAnimation(0, 0, inner.getTop(),
				normal.top);
		anim.setDuration(200);
		inner.startAnimation(anim);
		inner.layout(normal.left, normal.top, normal.right, normal.bottom);
		normal.setEmpty();

		// check for refresh
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int offset = inner.getMeasuredHeight() - getHeight();
				int where = getScrollY();

				if ((offset == where || offset < 0 || where == 0)
						&& listener != null) {

					// to top
					if (offset != where && offset >= 0) {
						listener.needRefreshPrev();
					} else if (where != 0) {
						listener.needRefreshNext();	
					} else {
						// if there is no scrollbar,determine top or buttom
						Log.i("tag", "startY="+startY+  "lastY="+lastY);
						// With nothing to scroll, the whole drag decides: startY 100 and lastY 180
						// gives -80, a downward pull, so needRefreshPrev is called; upward pulls
						// call nothing.
						if ((startY - lastY) < 0) {
							listener.needRefreshPrev();
						}
					}
				}
			}
		}, 300);

	}
}
