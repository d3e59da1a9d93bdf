/*
 * Writes an info line to the log when the system broadcasts that the screen turned off. A null
 * intent or any other action is ignored, so registering it for more actions changes nothing.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for screen lock; the pages register it for ACTION_SCREEN_OFF and only log it.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public ScreenReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Log.i("tag", "screen off");
		}
	}
}
