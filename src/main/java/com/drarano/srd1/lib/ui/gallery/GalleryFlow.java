package com.drarano.srd1.lib.ui.gallery;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Cover-flow gallery: children rotate and zoom by their distance from the centre. Children must be
 * ImageViews with set layout widths and heights.
 */
public class GalleryFlow extends Gallery {

	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera = new Camera();
	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int mMaxRotationAngle = 100;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = -150;
	/**
	 * Set only in onSizeChanged; until the first layout it stays 0.
	 */
	private int mCoveflowCenter;
	private boolean mbDisabled = false;

	public GalleryFlow(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While disabled, every key but BACK is consumed, which also blocks the fling navigation
		// sent through onKeyDown.
		if (mbDisabled) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mbDisabled) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return true;
			} else {
				return super.onKeyUp(keyCode, event);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void setDisabled(boolean disable) {
		mbDisabled = disable;
	}

	/**
	 * Get the max rotational angle of the image
	 * 
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * Sets the maximum angle of the rotated image
	 * 
	 * @param maxRotationAngle
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * Sets the maximum zoom of the image
	 * 
	 * @param maxZoom
	 */
	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Get the Center of the Coverflow
	 * 
	 * @return The centre of this Coverflow.
	 */
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	/**
	 * Get the Center of the View
	 * 
	 * @param view
	 *            The View to get the center of
	 * @return The centre of the given view.
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);

		// Returning true makes every child use this transformation, including the one exactly
		// centred.
		if (childCenter == mCoveflowCenter) {
			transformImageBitmap((ImageView) child, t, 0);
		} else {
			// A child one full width away from centre gets the full angle; e.g. width 200, offset
			// 100, max 100 gives 50, clamped to ±mMaxRotationAngle.
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle
						: mMaxRotationAngle;
			}
			transformImageBitmap((ImageView) child, t, rotationAngle);
		}

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Applies the camera offset and zoom for the given rotation angle to the
	 * transformation matrix of the child.
	 * 
	 * @param child
	 *            ImageView to transform rotation
	 * @param t
	 *            transformation Matrix
	 * @param rotationAngle
	 *            the Angle by which to rotate the Bitmap
	 */
	private void transformImageBitmap(ImageView child, Transformation t,
			int rotationAngle) {
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);

		mCamera.translate(0.0f, 100.0f, 100.f);

		// As the angle of the view gets less, zoom in
		if (rotation < mMaxRotationAngle) {
			// At rotation 0 with mMaxZoom -150, z shifts by -150 (closer); the shift reaches 0 at
			// rotation 50 and pushes away beyond that.
			float zoomAmount = mMaxZoom + (rotation * 3.0f);
			mCamera.translate(0.0f, (mMaxZoom + rotation * 1.5f), zoomAmount);
		}

		mCamera.getMatrix(imageMatrix);
		// Moving the origin to the image centre first makes the camera transform act about the
		// middle rather than the top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
		// restore pairs with save so transforms do not build up across children.
		mCamera.restore();
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Resets the duration that a fling may have shortened.
		setAnimationDuration(600);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Speed is clamped to 1000..2500 px/s, giving durations from about 62 ms at 1000 down to
		// about 21 ms at 2500.
		velocityX = Math.abs(velocityX);
		if (velocityX > 2500.0f) {
			velocityX = 2500.0f;
		} else if (velocityX < 1000.0f) {
			velocityX = 1000.0f;
		}

		float value = 50000 * (1 / ((velocityX - 200.0f)));

		setAnimationDuration((int) Math.floor(value));

		int kcode = isScrollingLeft(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		// A fling always moves exactly one item, through the key handler, so a disabled gallery
		// ignores it.
		onKeyDown(kcode, null);

		return true;
	}

}
