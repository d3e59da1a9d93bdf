/*
 * Stands in for SurfaceView's system side in Robolectric: when the view is attached, its holder
 * reports the surface created and sized 320x240, and every lockCanvas draws into one shared
 * bitmap.
 */
package com.drarano.srd1.app.shareport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The system's part of a SurfaceView: once the view is on screen its surface exists (320x240) and
 * what is drawn on it stays in a bitmap, as on the display. (Robolectric's own holder never
 * creates the surface and hands out no canvas.)
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    /**
     * One bitmap for the view's life; each lockCanvas wraps it anew, so drawings pile up as on a
     * real display.
     */
    final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Only callbacks registered before attachment are told; each gets created, then changed
        // with the bitmap's 320x240 size.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
        }
    }
}
