/*
 * Makes SystemClock.sleep block the calling thread in real time, while the rest of Robolectric's
 * paused clock stays as is.
 */
package com.drarano.srd1.app.shareport;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The system's clock as a device has it for SystemClock.sleep: the calling thread waits. (The
 * paused clock would move on at once instead, so the app's polling threads, e.g. the music seek
 * monitor, would race it ahead.)
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early, and the flag is set again so the caller can still
            // see it.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
