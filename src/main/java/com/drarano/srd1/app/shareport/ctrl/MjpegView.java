/*
 * The UI thread sets the source, the display mode and the fps flag, while a PlaybackThread reads
 * and draws frames; the two share the volatile fields below. setSource first stops any current
 * playback, and surfaceDestroyed stops playback too, so a new source has to be set once the
 * surface is back.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's MJPEG stream: a drawing thread reads frames from the MjpegInputStream and
 * draws each one on the surface, sized by the display mode, with an optional frame-rate label.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "MjpegView";
	/** Display modes: the picture's own size, the largest size that keeps its shape, the whole view. */
	static final int SIZE_STANDARD = 1;
	static final int SIZE_BEST_FIT = 4;
	static final int SIZE_FULLSCREEN = 8;

	private MjpegInputStream mIn;
	private PlaybackThread mThread;
	/**
	 * Playback continues while this is true; stopPlayback clears it, and the thread checks it once
	 * per frame.
	 */
	private volatile boolean mRun = false;
	/**
	 * True between surfaceCreated and surfaceDestroyed; frames read while it is false are dropped,
	 * not drawn.
	 */
	private volatile boolean mSurfaceDone = false;
	private volatile boolean mShowFps = false;
	private volatile int mDisplayMode = SIZE_STANDARD;
	/**
	 * Size from surfaceChanged; it is zero until then, and destRect falls back to the view's own
	 * size.
	 */
	private volatile int mWidth, mHeight;

	public MjpegView(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
	}

	/**
	 * Starts drawing the given stream; null (the request failed or was refused) shows nothing.
	 */
	public void setSource(MjpegInputStream source) {
		// The old stream and thread are told to end before the new ones take their place.
		stopPlayback();
		mIn = source;
		if (mIn != null) {
			// Set before start, or the new thread could see false and exit at once.
			mRun = true;
			mThread = new PlaybackThread(mIn);
			mThread.start();
		}
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}

	public void showFps(boolean show) {
		mShowFps = show;
	}

	public void stopPlayback() {
		mRun = false;
		if (mIn != null) {
			try {
				// After the close the thread's next read fails with IOException, which ends its
				// loop.
				mIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Skipped when called from the playback thread itself; otherwise it waits at most 1 second
		// for the thread to end.
		if (mThread != null && mThread != Thread.currentThread()) {
			try {
				mThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mThread = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceDone = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so the thread stops drawing before the stream is closed.
		mSurfaceDone = false;
		stopPlayback();
	}

	Rect destRect(int bmw, int bmh) {
		int w = mWidth > 0 ? mWidth : getWidth();
		int h = mHeight > 0 ? mHeight : getHeight();
		if (mDisplayMode == SIZE_FULLSCREEN) {
			return new Rect(0, 0, w, h);
		}
		// For a 1080x720 view and a 640x480 frame, standard mode centres it at (220,120), best fit
		// scales by min(1.6875, 1.5) = 1.5 to 960x720 at (60,0), and fullscreen stretches it over
		// the whole view.
		if (mDisplayMode == SIZE_BEST_FIT && bmw > 0 && bmh > 0) {
			float scale = Math.min((float) w / bmw, (float) h / bmh);
			bmw = (int) (bmw * scale);
			bmh = (int) (bmh * scale);
		}
		// A frame larger than the view gives a negative offset, so it is cropped evenly on both
		// sides.
		int x = (w - bmw) / 2;
		int y = (h - bmh) / 2;
		return new Rect(x, y, x + bmw, y + bmh);
	}

	class PlaybackThread extends Thread {
		final MjpegInputStream in;

		PlaybackThread(MjpegInputStream in) {
			super("MjpegView");
			this.in = in;
		}

		@Override
		public void run() {
			Paint fpsPaint = new Paint();
			fpsPaint.setColor(Color.WHITE);
			fpsPaint.setTextSize(24);
			int frames = 0;
			long start = System.currentTimeMillis();
			String fps = "";
			// Frames are read even when they are not drawn, so the stream keeps moving while the
			// surface is gone.
			while (mRun) {
				Bitmap bm;
				try {
					bm = in.readMjpegFrame();
				} catch (IOException e) {
					Log.i(TAG, "stream ended: " + e);
					// Any read failure, including the one caused by the close in stopPlayback,
					// ends the thread.
					break;
				}
				if (bm == null || !mSurfaceDone) {
					continue;
				}
				SurfaceHolder holder = getHolder();
				Canvas c = holder.lockCanvas();
				// lockCanvas gives null when the surface cannot be drawn on, and that frame is
				// skipped.
				if (c == null) {
					continue;
				}
				try {
					c.drawColor(Color.BLACK);
					c.drawBitmap(bm, null, destRect(bm.getWidth(), bm.getHeight()), null);
					if (mShowFps) {
						frames++;
						long now = System.currentTimeMillis();
						if (now - start >= 1000) {
							// Integer rate over the elapsed window: 30 frames in 1200 ms gives
							// 30*1000/1200 = 25 fps.
							fps = frames * 1000 / (now - start) + " fps";
							frames = 0;
							start = now;
						}
						// Shows the last computed rate, which stays empty for the first second.
						c.drawText(fps, 10, 30, fpsPaint);
					}
				} finally {
					// Posting in finally releases the canvas even if drawing throws.
					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
