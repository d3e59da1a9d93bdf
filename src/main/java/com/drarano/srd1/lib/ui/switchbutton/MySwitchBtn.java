/*
 * A custom view that draws a two-state slide switch from three bitmaps: one background per state,
 * with a slider knob drawn on top. Touch events update the knob position and state fields, then
 * invalidate so that onDraw repaints from them. On release, the state is chosen by which half of
 * the background the finger is in, and the listener is called only if the state changed.
 * setChecked sets the state without calling the listener.
 */
package com.drarano.srd1.lib.ui.switchbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.drarano.srd1.sdk.R;

public class MySwitchBtn extends View implements View.OnTouchListener {
	/**
	 * True while a finger is down; onDraw then follows mNowX instead of snapping the knob to an
	 * end.
	 */
	boolean mOnSlip = false;

	Bitmap bmpOn;

	Bitmap bmpOff;

	Bitmap bmpSlip;

	float mNowX;

	boolean mNowChoose;
	
	boolean mSetChecked;

	Rect rectOn;

	Rect rectOff;

	OnChangedListener mListener;

	int mId;

	boolean mEnabled;

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Only stores the flag that onTouch checks; View's own enabled state is left unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public interface OnChangedListener {
		public void OnChanged(int id, boolean ischeck);
	}
	
	public void setChecked(boolean checked){
		if(checked){
			mNowChoose = true;
			mSetChecked = true;
			mNowX = bmpOn.getWidth() - bmpSlip.getWidth();
		}else{
			mNowChoose = false;
			mSetChecked = false;
			mNowX = 0;
		}
		invalidate();
	}

	public void setOnChangedListener(int id, OnChangedListener listener) {
		mListener = listener;
		mId = id;
	}

	public MySwitchBtn(Context context) {
		super(context);
		intiRes();
	}

	public MySwitchBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		intiRes();
	}

	private void intiRes() {
		mEnabled = true;
		mOnSlip = false;
		bmpOn = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.on_btn);
		bmpOff = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.off_btn);
		bmpSlip = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.white_btn);
		rectOn = new Rect(0, 0, bmpSlip.getWidth(), bmpSlip.getHeight());
		// Its left edge is the rightmost knob position, where the knob's right edge meets the
		// background's right edge.
		rectOff = new Rect(
				bmpOn.getWidth() - bmpSlip.getWidth(),
				0,
				bmpOff.getWidth(),
				bmpSlip.getHeight());
		Log.i("tag", "bmpOn.Width()=" + bmpOn.getWidth());
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x;
		// After setChecked(true), the first draw moves the slider to a fixed "on" position
		if(mSetChecked){
			mNowX = 150;
			mSetChecked = false;
		}
		// With a 200 px wide background, mNowX of 99 shows the off bitmap and 100 shows the on
		// bitmap.
		if (mNowX < (bmpOn.getWidth() / 2)) {
			canvas.drawBitmap(bmpOff, matrix, paint);
		} else {
			canvas.drawBitmap(bmpOn, matrix, paint);
		}

		matrix.setScale(1.0f, -1.0f);
		// While dragging, the knob is centred on the finger: with a 40 px knob and the finger at
		// 60, x is 40. It is then clamped to stay inside the background.
		if (mOnSlip) {
			if (mNowX >= bmpOn.getWidth())
				x = bmpOn.getWidth() - bmpSlip.getWidth() / 2;
			else
				x = mNowX - bmpSlip.getWidth() / 2;
		} else {
			if (mNowChoose)
				x = rectOff.left;
			else
				x = rectOn.left;
		}
		if (x < 0)
			x = 0;
		else if (x > bmpOn.getWidth() - bmpSlip.getWidth())
			x = bmpOn.getWidth() - bmpSlip.getWidth();
		canvas.drawBitmap(bmpSlip, x, 0, paint);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!mEnabled){
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the background bitmap is refused, so no drag starts.
			if (event.getX() > bmpOn.getWidth()
					|| event.getY() > bmpOn.getHeight()) {
				return false;
			}
			mOnSlip = true;
			mNowX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			mOnSlip = false;
			boolean lastChoose = mNowChoose;

			// The finger's position at release decides the state, not the last drawn knob
			// position.
			if (event.getX() >= (bmpOn.getWidth() / 2))
				mNowChoose = true;
			else
				mNowChoose = false;
			if (mListener != null && lastChoose != mNowChoose) {
				mListener.OnChanged(mId, mNowChoose);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mNowX = event.getX();
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

}
